/*
 * Part of the stand-in for the app's backend (see StubServer): uploads. JPEG PUTs to image_upload
 * and avatar_upload (a user's avatar, or a group's with the Conversation-ID header), the
 * S3-style form upload of audio and video (slots handed out by pre_upload_media, registered by
 * post_upload_media), and the files served back under /media/.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class MediaRpcs {
    private MediaRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("pre_upload_media", MediaRpcs::preUpload);
        rpcs.put("post_upload_media", MediaRpcs::postUpload);
    }

    // pre_upload_media([content_type]) -> [key, policy, signature] of a new upload slot
    private static JsonElement preUpload(Rpc.Call call) {
        Store store = call.store;
        Store.UploadSlot slot = new Store.UploadSlot();
        slot.contentType = call.str(0) != null ? call.str(0) : "audio/mp4";
        slot.key = "m_" + Store.randomHex(16) + ".mp4";
        slot.policy = Store.randomHex(24);
        slot.signature = Store.randomHex(28);
        Store.User user = call.optUser();
        slot.uid = user != null ? user.uid : null;
        store.uploads.put(slot.key, slot);
        JsonArray body = new JsonArray();
        body.add(slot.key);
        body.add(slot.policy);
        body.add(slot.signature);
        return body;
    }

    // post_upload_media(key, policy, signature[, content_type]) -> {media_id, media_host, media_url}
    private static JsonElement postUpload(Rpc.Call call) {
        Store store = call.store;
        Store.UploadSlot slot = store.uploads.get(call.str(0));
        if (slot == null || !slot.policy.equals(call.str(1)) || !slot.signature.equals(call.str(2))) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "Unknown upload");
        }
        if (slot.file == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "The file has not been uploaded");
        }
        if (slot.mediaId == null) {
            Store.Media m = new Store.Media();
            m.id = store.newId();
            Store.User user = call.optUser();
            m.uid = user != null ? user.uid : slot.uid;
            m.key = slot.file;
            m.contentType = call.str(3) != null ? call.str(3) : slot.contentType;
            m.createTime = Store.now();
            store.medias.put(m.id, m);
            slot.mediaId = m.id;
        }
        return store.mediaJson(store.medias.get(slot.mediaId));
    }

    /**
     * The S3-style form upload: the fields key, Policy and Signature must match a slot from
     * pre_upload_media; the file part is stored under the key. Answers 204 like S3, or 403.
     */
    static int formUpload(Store store, Map<String, byte[]> fields) throws IOException {
        String key = text(fields.get("key"));
        Store.UploadSlot slot = key != null ? store.uploads.get(key) : null;
        byte[] file = fields.get("file");
        // Policy and Signature are only compared as strings with the values stored for the slot.
        // S3 itself checks the signature against the policy document and enforces the policy's
        // expiration and conditions before it accepts the upload.
        if (slot == null || file == null || !slot.policy.equals(text(fields.get("Policy")))
                || !slot.signature.equals(text(fields.get("Signature")))) {
            return 403;
        }
        Files.write(store.mediaDir.resolve(slot.key), file);
        slot.file = slot.key;
        String contentType = text(fields.get("Content-Type"));
        if (contentType != null) {
            slot.contentType = contentType;
        }
        String uid = text(fields.get("x-amz-meta-uid"));
        if (slot.uid == null && uid != null) {
            try {
                slot.uid = Long.parseLong(uid.trim());
            } catch (NumberFormatException e) {
                // left unknown
            }
        }
        // Success always gives 204 here, and any success_action_status field is ignored. S3 can
        // answer 200 or 201 instead when that form field asks for it.
        return 204;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /** PUT image_upload: stores the JPEG as an image of the user; the body is the image. */
    static JsonElement imageUpload(Store store, String authToken, byte[] jpeg) throws IOException {
        Store.User me = authToken != null ? store.userForToken(authToken) : null;
        if (me == null) {
            throw new Rpc.Refusal(Rpc.INVALID_SESSION, "Invalid session, please log in again");
        }
        checkPicture(jpeg);
        return store.imageJson(store.saveImage(me.uid, jpeg, 0));
    }

    /**
     * PUT avatar_upload: the JPEG becomes the user's avatar, or with a Conversation-ID header the
     * avatar of that conversation (its members may set it). The body is the image.
     */
    static JsonElement avatarUpload(Store store, String authToken, String conversationId, byte[] jpeg) throws IOException {
        Store.User me = authToken != null ? store.userForToken(authToken) : null;
        if (me == null) {
            throw new Rpc.Refusal(Rpc.INVALID_SESSION, "Invalid session, please log in again");
        }
        checkPicture(jpeg);
        if (conversationId != null && !conversationId.trim().isEmpty()) {
            Store.Conversation c;
            try {
                c = store.conversations.get(Long.parseLong(conversationId.trim()));
            } catch (NumberFormatException e) {
                c = null;
            }
            if (c == null || !c.members.contains(me.uid)) {
                throw new Rpc.Refusal(Rpc.NOT_A_MEMBER, "You are not in this conversation");
            }
            Store.Image img = store.saveImage(me.uid, jpeg, 2);
            c.avatarId = img.id;
            c.updateTime = Store.now();
            return store.imageJson(img);
        }
        Store.Image img = store.saveImage(me.uid, jpeg, 1);
        me.avatarId = img.id;
        me.updateTime = Store.now();
        return store.imageJson(img);
    }

    private static void checkPicture(byte[] data) {
        if (data == null || data.length == 0) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "The picture is empty");
        }
    }

    static String contentTypeOf(Store store, String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        for (Store.UploadSlot slot : store.uploads.values()) {
            if (file.equals(slot.file) && slot.contentType != null) {
                return slot.contentType;
            }
        }
        return "application/octet-stream";
    }

    /** Splits a multipart/form-data body into its named parts. */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next delimiter
            String name = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                    int i = line.indexOf("name=\"");
                    if (i >= 0) {
                        int j = line.indexOf('"', i + 6);
                        name = line.substring(i + 6, j);
                    }
                }
            }
            if (name != null && end >= headersEnd + 4) {
                byte[] value = new byte[end - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
