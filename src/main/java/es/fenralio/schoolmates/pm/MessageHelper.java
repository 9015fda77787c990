/*
 * Static helpers for chat messages. generateLocalId makes random, strictly negative ids.
 * isGroupOwner tests whether a uid is a conversation's sole owner. fillMessageFromJson copies a
 * JSON payload into a Message and collects its parsed images. The save and update helpers pass
 * single messages and group times on to FeedMessageCache.
 */
package es.fenralio.schoolmates.pm;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.dao.Message;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.pm.conversation.Conversation;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageHelper {

    /**
     * Zero is rejected, and Math.abs(Long.MIN_VALUE) stays negative, so the loop retries until it
     * has a positive value and the id it returns is always below zero.
     */
    public static long generateLocalId() {
        Long largeNonZeroPositive = 0L;
        Random random = new Random();
        while (largeNonZeroPositive <= 0L) {
            largeNonZeroPositive = Math.abs(random.nextLong());
        }
        return -largeNonZeroPositive;
    }

    /**
     * Returns true only when exactly one of uid and uid2 is set and equals the given uid. A
     * conversation with both set, or with neither set, gives false.
     */
    public static boolean isGroupOwner(long uid, Conversation conversation) {
        if (conversation.getUid() == null || conversation.getUid2() == null) {
            if (conversation.getUid() != null && uid == conversation.getUid()
                    || conversation.getUid2() != null && uid == conversation.getUid2()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void fillMessageFromJson(Gson gson, Message msg, JSONObject json, ArrayList<ImageItem> imgList) {

        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            msg.setName(user.optString("name"));
            msg.setIs_current_user(user.optBoolean("is_current_user"));
            msg.setAvatar_host(user.optString("avatar_host"));
            msg.setAvatar_url(user.optString("avatar_url"));
        }
        // This runs after the user block, so the message ends up marked as the current user's
        // whatever the payload said.
        msg.setIs_current_user(Boolean.TRUE);
        JSONArray imageArr = json.optJSONArray("img_list");
        String imageStr = "";
        // Parsed images go into imgList, and their img_id values are joined with commas, so ids 5
        // and 9 give "5,9". Entries Gson cannot parse are skipped.
        if (imageArr != null && imageArr.length() > 0) {
            for (int i = 0; i < imageArr.length(); i++) {
                JSONObject obj = imageArr.optJSONObject(i);
                try {
                    final ImageItem image = gson.fromJson(obj.toString(), ImageItem.class);
                    imgList.add(image);
                    if (!imageStr.isEmpty()) {
                        imageStr += ",";
                    }
                    imageStr += image.img_id;
                } catch (JsonSyntaxException e) {
                }
            }
        }
        msg.setImages(imageStr);
        JSONArray mediaArr = json.optJSONArray("media_list");
        // Media entries are kept as the raw JSON array text, or null when the key is absent.
        msg.setMedias(mediaArr != null ? mediaArr.toString() : null);
        msg.setSynced(false);
        msg.setStatus(3);
    }

    /**
     * Wraps one message in a list for the batch save; a null message is ignored.
     */
    public static void saveMessage(long currentUid, Message msg) {
        if (msg != null) {
            ArrayList<Message> lst = new ArrayList<Message>();
            lst.add(msg);
            FeedMessageCache.saveMessages(currentUid, lst);
        }
    }

    /**
     * Nothing is written unless both the id and the message are present.
     */
    public static void updateGroupUpdateTime(Long conversationId, Message msg) {
        if (msg != null && conversationId != null) {
            FeedMessageCache.updateGroupUpdateTime(conversationId, msg.getCreate_time());
        }
    }
}
