/*
 * Part of the stand-in for the app's backend (see StubServer): the state it keeps from the
 * requests it gets (users, sessions, friends, follows, blocks, schools, resumes, posts, comments,
 * likes, notifications, conversations, messages, uploaded images and media), and the JSON views
 * of each object in the shapes the app's models read.
 *
 * Times are seconds on the server's clock, which (as the app assumes) is the epoch plus 8 hours.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Store {
    static final long CLOCK_OFFSET = 8 * 3600;
    static final String REALNAME = "realname";
    static final String ANONYMOUS = "anonymous";
    static final int POST_VALIDATING = 0;
    static final int POST_NORMAL = 1;
    static final int POST_DELETED = 2;

    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- objects ----

    static final class User {
        long uid;
        String email;
        String password;
        String phone;
        String name;
        String gender;
        Long birthday;
        Integer relationship;
        Integer bloodType;
        String selfDescription;
        String sexOrientation;
        String subjects;
        JsonObject details;
        int firstLogin = 1;
        String fbUid;
        String fbToken;
        Long avatarId;
        long createTime;
        long updateTime;
    }

    static final class School {
        JsonObject data;

        long id() {
            return data.get("id").getAsLong();
        }

        int level() {
            JsonElement e = data.get("level");
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        }
    }

    static final class Resume {
        long id;
        long uid;
        long schoolId;
        long schoolYear;
        long createTime;
    }

    static final class Image {
        long id;
        Long uid;
        String file;
        int type;
        int width = 1;
        int height = 1;
        Long targetId;
        long createTime;
    }

    static final class Media {
        long id;
        Long uid;
        String key;
        String contentType;
        long createTime;
    }

    /** An upload slot handed out by pre_upload_media; the S3-style form upload fills it. */
    static final class UploadSlot {
        String key;
        String policy;
        String signature;
        String contentType;
        Long uid;
        String file;
        Long mediaId;
    }

    static final class Attachments {
        List<Long> images = new ArrayList<>();
        List<Long> medias = new ArrayList<>();
        /** Video media id to the id of its thumbnail image. */
        Map<Long, Long> videoThumbnails = new LinkedHashMap<>();
    }

    static final class Post {
        long id;
        long uid;
        String type;
        String visibility;
        String text;
        JsonObject tags;
        Attachments attachments = new Attachments();
        Long originalPostId;
        long createTime;
        long updateTime;
        int status = POST_NORMAL;
        String key;
        final Map<Long, Long> likes = new LinkedHashMap<>();
    }

    static final class Comment {
        long id;
        long postId;
        long uid;
        String type;
        String text;
        JsonObject tags;
        Attachments attachments = new Attachments();
        /** The top-level comment whose thread this reply is in; null for a top-level comment. */
        Long branchId;
        long createTime;
        long updateTime;
        boolean deleted;
        final Map<Long, Long> likes = new LinkedHashMap<>();
    }

    static final class Notification {
        long id;
        long uid;
        Long actor;
        boolean anonymousActor;
        String type;
        Long postId;
        Long conversationId;
        String message;
        String status = "unread";
        long time;
    }

    static final class Conversation {
        long id;
        String type;
        String subject;
        long ownerUid;
        Long uid2;
        boolean oneToOne;
        final List<Long> members = new ArrayList<>();
        Long avatarId;
        long createTime;
        long updateTime;
        /** Member to the id of the last message that member has read. */
        final Map<Long, Long> lastRead = new HashMap<>();
    }

    static final class Message {
        long id;
        long conversationId;
        long uid;
        String text;
        Attachments attachments = new Attachments();
        String appMessageId;
        long createTime;
    }

    // ---- state ----

    final Path mediaDir;
    String mediaHost = "127.0.0.1";
    String androidAppVersion = "1.6.5";

    private long nextId = 1000;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<Long, School> schools = new TreeMap<>();
    final Map<Long, Resume> resumes = new LinkedHashMap<>();
    /** uid to friend uid to the time they became friends. */
    final Map<Long, Map<Long, Long>> friends = new HashMap<>();
    /** target uid to requester uid to the time of the request. */
    final Map<Long, Map<Long, Long>> friendRequests = new HashMap<>();
    /** follower uid to followed uid to the time. */
    final Map<Long, Map<Long, Long>> follows = new HashMap<>();
    /** blocker uid to blocked uid to the time. */
    final Map<Long, Map<Long, Long>> blocks = new HashMap<>();
    /** uid to school id to the time the user followed it. */
    final Map<Long, Map<Long, Long>> schoolFollows = new HashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Notification> notifications = new LinkedHashMap<>();
    final Map<Long, Conversation> conversations = new LinkedHashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    final Map<Long, Image> images = new HashMap<>();
    final Map<Long, Media> medias = new HashMap<>();
    final Map<String, UploadSlot> uploads = new HashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    /** Mails the server would have sent (password resets, confirmations). */
    final List<JsonObject> outbox = new ArrayList<>();

    Store(Path mediaDir) {
        this.mediaDir = mediaDir;
    }

    long newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000 + CLOCK_OFFSET;
    }

    static String randomHex(int chars) {
        StringBuilder sb = new StringBuilder(chars);
        while (sb.length() < chars) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    /** Seconds of a "yyyy-MM-dd" date on the server's clock (null for null or bad input). */
    static Long parseDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return java.time.LocalDate.parse(date.trim()).atStartOfDay(java.time.ZoneOffset.UTC).toEpochSecond();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String formatDate(Long seconds) {
        return seconds == null ? null
                : java.time.Instant.ofEpochSecond(seconds).atOffset(java.time.ZoneOffset.UTC).toLocalDate().toString();
    }

    // ---- schools ----

    void loadSchools(Path slist) {
        if (slist == null || !Files.isRegularFile(slist)) {
            return;
        }
        try {
            JsonArray array = JsonParser.parseString(new String(Files.readAllBytes(slist), StandardCharsets.UTF_8))
                    .getAsJsonArray();
            for (JsonElement e : array) {
                if (e.isJsonObject() && e.getAsJsonObject().has("id")) {
                    School s = new School();
                    s.data = e.getAsJsonObject();
                    schools.put(s.id(), s);
                    nextId = Math.max(nextId, s.id());
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("stubserver: could not read schools from " + slist + ": " + e);
        }
    }

    School school(long id) {
        School s = schools.get(id);
        if (s == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "School not found");
        }
        return s;
    }

    // ---- users and relations ----

    User userForToken(String token) {
        Long uid = sessions.get(token);
        return uid == null ? null : users.get(uid);
    }

    String newSession(User user) {
        String token = randomHex(32);
        sessions.put(token, user.uid);
        return token;
    }

    User user(long uid) {
        User u = users.get(uid);
        if (u == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "User not found");
        }
        return u;
    }

    User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByFacebook(String fbUid) {
        for (User u : users.values()) {
            if (fbUid != null && fbUid.equals(u.fbUid)) {
                return u;
            }
        }
        return null;
    }

    static Map<Long, Long> of(Map<Long, Map<Long, Long>> relation, long uid) {
        Map<Long, Long> m = relation.get(uid);
        if (m == null) {
            m = new LinkedHashMap<>();
            relation.put(uid, m);
        }
        return m;
    }

    boolean areFriends(long a, long b) {
        return of(friends, a).containsKey(b);
    }

    boolean follows(long follower, long followed) {
        return of(follows, follower).containsKey(followed);
    }

    boolean blocked(long blocker, long blocked) {
        return of(blocks, blocker).containsKey(blocked);
    }

    /** Either has blocked the other. */
    boolean blockedEitherWay(long a, long b) {
        return blocked(a, b) || blocked(b, a);
    }

    void removeUser(User u) {
        users.remove(u.uid);
        sessions.values().removeIf(uid -> uid == u.uid);
        for (Map<Long, Map<Long, Long>> relation : List.of(friends, friendRequests, follows, blocks)) {
            relation.remove(u.uid);
            for (Map<Long, Long> m : relation.values()) {
                m.remove(u.uid);
            }
        }
        schoolFollows.remove(u.uid);
        resumes.values().removeIf(r -> r.uid == u.uid);
        for (Post p : posts.values()) {
            if (p.uid == u.uid) {
                p.status = POST_DELETED;
            }
            p.likes.remove(u.uid);
        }
        for (Comment c : comments.values()) {
            if (c.uid == u.uid) {
                c.deleted = true;
            }
            c.likes.remove(u.uid);
        }
        notifications.values().removeIf(n -> n.uid == u.uid);
        for (Conversation c : conversations.values()) {
            if (c.members.remove(u.uid) && c.ownerUid == u.uid && !c.members.isEmpty() && !c.oneToOne) {
                c.ownerUid = c.members.get(0);
            }
        }
    }

    List<Resume> resumesOf(long uid) {
        List<Resume> out = new ArrayList<>();
        for (Resume r : resumes.values()) {
            if (r.uid == uid) {
                out.add(r);
            }
        }
        return out;
    }

    // ---- notifications ----

    void notify(long to, Long actor, boolean anonymousActor, String type, Long postId, Long conversationId,
                String message) {
        if (actor != null && actor == to) {
            return;
        }
        if (actor != null && blockedEitherWay(to, actor)) {
            return;
        }
        Notification n = new Notification();
        n.id = newId();
        n.uid = to;
        n.actor = actor;
        n.anonymousActor = anonymousActor;
        n.type = type;
        n.postId = postId;
        n.conversationId = conversationId;
        n.message = message;
        n.time = now();
        notifications.put(n.id, n);
    }

    // ---- images and media ----

    Image saveImage(Long uid, byte[] jpeg, int type) throws IOException {
        Image img = new Image();
        img.id = newId();
        img.uid = uid;
        img.type = type;
        img.createTime = now();
        img.file = "img_" + img.id + ".jpg";
        Files.write(mediaDir.resolve(img.file), jpeg);
        try {
            java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
            if (bi != null) {
                img.width = bi.getWidth();
                img.height = bi.getHeight();
            }
        } catch (IOException | RuntimeException e) {
            // not a readable picture: the size stays 1x1
        }
        images.put(img.id, img);
        return img;
    }

    /** Ids of images that exist, in order; unknown ids are dropped. */
    List<Long> knownImages(List<Long> ids) {
        List<Long> out = new ArrayList<>();
        for (Long id : ids) {
            if (images.containsKey(id)) {
                out.add(id);
            }
        }
        return out;
    }

    List<Long> knownMedias(List<Long> ids) {
        List<Long> out = new ArrayList<>();
        for (Long id : ids) {
            if (medias.containsKey(id) && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Reads attachments from the request's keyword args: images [{img_id}], medias [{media_id}] and
     * video thumbnails [{media_id, img_id}], under the names the caller uses.
     */
    Attachments attachments(JsonObject kwargs, String imagesKey, String mediasKey, String thumbsKey) {
        Attachments a = new Attachments();
        a.images.addAll(knownImages(Rpc.idList(kwargs.get(imagesKey), "img_id")));
        a.medias.addAll(knownMedias(Rpc.idList(kwargs.get(mediasKey), "media_id")));
        JsonElement thumbs = kwargs.get(thumbsKey);
        if (thumbs != null && thumbs.isJsonArray()) {
            for (JsonElement t : thumbs.getAsJsonArray()) {
                if (t.isJsonObject() && t.getAsJsonObject().has("media_id") && t.getAsJsonObject().has("img_id")) {
                    long mediaId = t.getAsJsonObject().get("media_id").getAsLong();
                    long imgId = t.getAsJsonObject().get("img_id").getAsLong();
                    if (medias.containsKey(mediaId) && images.containsKey(imgId)) {
                        if (!a.medias.contains(mediaId)) {
                            a.medias.add(mediaId);
                        }
                        a.videoThumbnails.put(mediaId, imgId);
                        images.get(imgId).targetId = mediaId;
                    }
                }
            }
        }
        return a;
    }

    // ---- JSON views ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        if (value == null) {
            o.add(key, JsonNull.INSTANCE);
        } else if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else if (value instanceof Boolean) {
            o.addProperty(key, (Boolean) value);
        } else {
            o.addProperty(key, value.toString());
        }
    }

    /** A page of items as the app's paged handlers read it: [[items of the page], total]. */
    static <T> JsonArray page(List<T> all, int page, int size, java.util.function.Function<T, JsonElement> view) {
        JsonArray items = new JsonArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < all.size() && i < from + size; i++) {
            items.add(view.apply(all.get((int) i)));
        }
        JsonArray body = new JsonArray();
        body.add(items);
        body.add(all.size());
        return body;
    }

    static <T> JsonArray array(Collection<T> items, java.util.function.Function<T, JsonElement> view) {
        JsonArray out = new JsonArray();
        for (T item : items) {
            out.add(view.apply(item));
        }
        return out;
    }

    JsonObject imageJson(Image img) {
        return obj("img_id", img.id, "uid", img.uid, "img_host", mediaHost, "thumbnail_host", mediaHost,
                "img_url", "media/" + img.file, "img_width", img.width, "img_height", img.height,
                "type", img.type, "status", 1, "target_id", img.targetId, "create_time", img.createTime,
                "update_time", img.createTime);
    }

    JsonObject mediaJson(Media m) {
        boolean video = m.contentType != null && m.contentType.toLowerCase(Locale.ROOT).startsWith("video");
        return obj("media_id", m.id, "uid", m.uid, "media_host", mediaHost, "media_url", "media/" + m.key,
                "content_type", m.contentType, "media_type", video ? 2 : 1, "status", 1,
                "create_time", m.createTime, "update_time", m.createTime);
    }

    JsonArray imageList(List<Long> ids, String ownerKey, long ownerId) {
        JsonArray out = new JsonArray();
        for (Long id : ids) {
            Image img = images.get(id);
            if (img != null) {
                JsonObject o = imageJson(img);
                if (ownerKey != null) {
                    o.addProperty(ownerKey, ownerId);
                }
                out.add(o);
            }
        }
        return out;
    }

    JsonArray mediaList(List<Long> ids) {
        JsonArray out = new JsonArray();
        for (Long id : ids) {
            Media m = medias.get(id);
            if (m != null) {
                out.add(mediaJson(m));
            }
        }
        return out;
    }

    /** One list per video: its thumbnail image, whose target_id is the video's media id. */
    JsonArray videoThumbnailList(Attachments a) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, Long> e : a.videoThumbnails.entrySet()) {
            Image img = images.get(e.getValue());
            if (img != null) {
                JsonObject o = imageJson(img);
                o.addProperty("target_id", e.getKey());
                JsonArray one = new JsonArray();
                one.add(o);
                out.add(one);
            }
        }
        return out;
    }

    void putAvatar(JsonObject o, Long imageId) {
        Image img = imageId != null ? images.get(imageId) : null;
        put(o, "avatar_host", img != null ? mediaHost : null);
        put(o, "avatar_url", img != null ? "media/" + img.file : null);
    }

    JsonObject schoolJson(School s, Long viewer) {
        JsonObject o = s.data.deepCopy();
        long id = s.id();
        int followers = 0;
        for (Map<Long, Long> m : schoolFollows.values()) {
            if (m.containsKey(id)) {
                followers++;
            }
        }
        o.addProperty("user_follower_count", followers);
        if (viewer != null) {
            Long since = of(schoolFollows, viewer).get(id);
            o.addProperty("is_following", since != null);
            put(o, "follow_time", since);
            boolean inResume = false;
            for (Resume r : resumesOf(viewer)) {
                inResume |= r.schoolId == id;
            }
            o.addProperty("is_in_resume", inResume);
        }
        return o;
    }

    JsonObject resumeJson(Resume r) {
        School s = schools.get(r.schoolId);
        return obj("id", r.id, "school", s != null ? schoolJson(s, null) : null, "school_year", r.schoolYear,
                "create_time", r.createTime);
    }

    /** A user as UserInfo reads it, with the flags that relate the user to the viewer. */
    JsonObject userJson(User u, Long viewer) {
        boolean self = viewer != null && viewer == u.uid;
        JsonObject o = obj("uid", u.uid, "name", u.name, "gender", u.gender, "birthday", u.birthday,
                "create_time", u.createTime, "update_time", u.updateTime,
                "relationship_status", u.relationship, "self_description", u.selfDescription,
                "blood_type", u.bloodType, "sex_orientation", u.sexOrientation, "subjects", u.subjects,
                "details", u.details);
        putAvatar(o, u.avatarId);
        o.add("school_resumes", array(resumesOf(u.uid), this::resumeJson));
        int realname = 0;
        int anonymous = 0;
        int validating = 0;
        int deleted = 0;
        for (Post p : posts.values()) {
            if (p.uid == u.uid) {
                if (p.status == POST_DELETED) {
                    deleted++;
                } else if (p.status == POST_VALIDATING) {
                    validating++;
                } else if (ANONYMOUS.equals(p.type)) {
                    anonymous++;
                } else {
                    realname++;
                }
            }
        }
        int followers = 0;
        for (Map<Long, Long> m : follows.values()) {
            if (m.containsKey(u.uid)) {
                followers++;
            }
        }
        o.addProperty("post_count", realname);
        o.addProperty("friend_count", of(friends, u.uid).size());
        o.addProperty("user_follower_count", followers);
        o.addProperty("following_user_count", of(follows, u.uid).size());
        o.addProperty("following_school_count", of(schoolFollows, u.uid).size());
        o.addProperty("is_current_user", self);
        if (self) {
            o.addProperty("email", u.email);
            put(o, "phone_number", u.phone);
            o.addProperty("first_login", u.firstLogin);
            o.addProperty("anonymous_post_count", anonymous);
            o.addProperty("validating_post_count", validating);
            o.addProperty("deleted_post_count", deleted);
            o.addProperty("commented_post_count", commentedPosts(u.uid).size());
            o.addProperty("blocked_user_count", of(blocks, u.uid).size());
        } else if (viewer != null) {
            o.addProperty("are_friends", areFriends(viewer, u.uid));
            o.addProperty("is_following", follows(viewer, u.uid));
            o.addProperty("is_follower", follows(u.uid, viewer));
            Long requested = of(friendRequests, u.uid).get(viewer);
            Long requester = of(friendRequests, viewer).get(u.uid);
            o.addProperty("is_requesting", requested != null);
            o.addProperty("is_requester", requester != null);
            put(o, "request_time", requester != null ? requester : requested);
            o.addProperty("is_blocked", blocked(viewer, u.uid));
        }
        return o;
    }

    /** Posts the user commented on, the most recent comment first. */
    List<Post> commentedPosts(long uid) {
        Map<Long, Long> latest = new LinkedHashMap<>();
        for (Comment c : comments.values()) {
            Post p = posts.get(c.postId);
            if (c.uid == uid && !c.deleted && p != null && p.status != POST_DELETED) {
                latest.merge(c.postId, c.id, Math::max);
            }
        }
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(latest.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Post> out = new ArrayList<>();
        for (Map.Entry<Long, Long> e : entries) {
            out.add(posts.get(e.getKey()));
        }
        return out;
    }

    /** Whether the viewer may see the post (drafts of others, friends-only posts, blocks). */
    boolean canSee(Post p, Long viewer) {
        if (p.status == POST_DELETED) {
            return false;
        }
        boolean own = viewer != null && viewer == p.uid;
        if (own) {
            return true;
        }
        if (p.status == POST_VALIDATING) {
            return false;
        }
        if (viewer != null && blockedEitherWay(viewer, p.uid)) {
            return false;
        }
        if ("friends".equalsIgnoreCase(p.visibility)) {
            return viewer != null && areFriends(viewer, p.uid);
        }
        return true;
    }

    List<Comment> liveComments(long postId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId == postId && !c.deleted) {
                out.add(c);
            }
        }
        return out;
    }

    /** The feed tabs a post is in, each with its priority (its likes plus comments for HOT). */
    JsonObject tabList(Post p) {
        JsonObject tabs = new JsonObject();
        tabs.addProperty("NEW", 0);
        int score = p.likes.size() + liveComments(p.id).size();
        if (score >= PostRpcs.HOT_MIN_SCORE) {
            tabs.addProperty("HOT", score);
        }
        return tabs;
    }

    JsonObject postJson(Post p, Long viewer) {
        return postJson(p, viewer, true);
    }

    private JsonObject postJson(Post p, Long viewer, boolean withOriginal) {
        User author = users.get(p.uid);
        boolean anonymous = ANONYMOUS.equals(p.type);
        boolean own = viewer != null && viewer == p.uid;
        JsonObject o = obj("id", p.id, "feed_id", p.id, "feed_type", 1, "post_type", p.type,
                "visibility", p.visibility, "text", p.text, "status", p.status, "key", p.key,
                "create_time", p.createTime, "update_time", p.updateTime, "is_owner", own,
                "like_count", p.likes.size(), "is_like", viewer != null && p.likes.containsKey(viewer),
                "comment_count", liveComments(p.id).size(), "tag_list", p.tags,
                "original_post_id", p.originalPostId, "gender", author != null ? author.gender : null);
        if (!anonymous && author != null) {
            o.addProperty("uid", author.uid);
            o.addProperty("name", author.name);
            putAvatar(o, author.avatarId);
            if (viewer != null && !own) {
                o.addProperty("are_friends", areFriends(viewer, author.uid));
            }
        }
        o.add("img_list", imageList(p.attachments.images, "post_id", p.id));
        o.add("media_list", mediaList(p.attachments.medias));
        o.add("video_thumbnail_list", videoThumbnailList(p.attachments));
        o.add("tab_list", tabList(p));
        if (withOriginal && p.originalPostId != null) {
            Post original = posts.get(p.originalPostId);
            if (original != null) {
                JsonObject orig = postJson(original, viewer, false);
                if (!canSee(original, viewer)) {
                    // the quoted post is gone or hidden: only its status shows
                    orig = obj("id", original.id, "status", POST_DELETED, "post_type", original.type);
                }
                o.add("original_post", orig);
            }
        }
        return o;
    }

    JsonObject commentJson(Comment c, Long viewer, boolean withPreview) {
        User author = users.get(c.uid);
        Post post = posts.get(c.postId);
        boolean anonymous = ANONYMOUS.equals(c.type);
        JsonObject o = obj("id", c.id, "post_id", c.postId, "comment_type", c.type, "text", c.text,
                "tag_list", c.tags, "create_time", c.createTime,
                "is_owner", viewer != null && viewer == c.uid,
                "is_post_owner", post != null && post.uid == c.uid,
                "like_count", c.likes.size(), "is_like", viewer != null && c.likes.containsKey(viewer));
        if (!anonymous && author != null) {
            o.addProperty("uid", author.uid);
            o.addProperty("name", author.name);
            putAvatar(o, author.avatarId);
        }
        o.add("img_list", imageList(c.attachments.images, "comment_id", c.id));
        o.add("media_list", mediaList(c.attachments.medias));
        o.add("video_thumbnail_list", videoThumbnailList(c.attachments));
        if (c.branchId == null) {
            List<Comment> replies = replies(c.id);
            o.addProperty("branch_comment_count", replies.size());
            if (withPreview) {
                List<Comment> preview = replies.subList(Math.max(0, replies.size() - 2), replies.size());
                JsonArray previewJson = new JsonArray();
                for (Comment r : preview) {
                    previewJson.add(commentJson(r, viewer, false));
                }
                o.add("branch_comment_preview", previewJson);
            }
        } else {
            o.addProperty("branch_comment_count", 0);
        }
        return o;
    }

    List<Comment> replies(long branchId) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (!c.deleted && c.branchId != null && c.branchId == branchId) {
                out.add(c);
            }
        }
        return out;
    }

    JsonObject notificationJson(Notification n) {
        User actor = n.actor != null && !n.anonymousActor ? users.get(n.actor) : null;
        JsonObject o = obj("nid", String.valueOf(n.id), "type", n.type, "time", n.time, "status", n.status,
                "details", obj("post_id", n.postId, "conversation_id", n.conversationId, "message", n.message));
        if (actor != null) {
            o.addProperty("uid", actor.uid);
            o.addProperty("name", actor.name);
            putAvatar(o, actor.avatarId);
        }
        return o;
    }

    long unreadCount(Conversation c, long uid) {
        Long last = c.lastRead.get(uid);
        long count = 0;
        for (Message m : messages.values()) {
            if (m.conversationId == c.id && m.uid != uid && (last == null || m.id > last)) {
                count++;
            }
        }
        return count;
    }

    /** A one-to-one conversation has no subject of its own: each member sees the other's name. */
    JsonObject conversationJson(Conversation c, Long viewer) {
        String subject = c.subject;
        for (Long member : c.members) {
            if (c.oneToOne && viewer != null && !member.equals(viewer) && users.containsKey(member)) {
                subject = users.get(member).name;
            }
        }
        JsonObject o = obj("id", c.id, "conversation_type", c.type, "subject", subject, "uid", c.ownerUid,
                "uid2", c.uid2, "create_time", c.createTime, "update_time", c.updateTime,
                "member_count", c.members.size());
        if (viewer != null) {
            o.addProperty("unread", unreadCount(c, viewer));
        }
        putAvatar(o, c.avatarId);
        return o;
    }

    JsonObject messageJson(Message m, Long viewer) {
        User author = users.get(m.uid);
        Conversation c = conversations.get(m.conversationId);
        boolean self = viewer != null && viewer == m.uid;
        boolean hidden = c != null && ANONYMOUS.equals(c.type) && !self;
        JsonObject user = obj("uid", hidden ? null : m.uid, "is_current_user", self,
                "name", hidden || author == null ? null : author.name);
        putAvatar(user, hidden || author == null ? null : author.avatarId);
        JsonObject o = obj("id", m.id, "conversation_id", m.conversationId, "uid", hidden ? null : m.uid,
                "message", m.text, "create_time", m.createTime, "app_message_id", m.appMessageId,
                "is_current_user", self, "user", user);
        o.add("img_list", imageList(m.attachments.images, "target_id", m.id));
        o.add("media_list", mediaList(m.attachments.medias));
        return o;
    }

    static <T> List<T> sorted(Collection<T> items, Comparator<T> order) {
        List<T> out = new ArrayList<>(items);
        out.sort(order);
        return out;
    }
}
