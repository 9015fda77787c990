/*
 * Part of the stand-in for the app's backend (see StubServer): posts, the feeds and tabs, likes,
 * reports, and the comments and their reply threads.
 *
 * Feeds: the secret feed (post_type "anonymous") holds every anonymous post the user may see;
 * the social feed ("realname") holds the user's own real-name posts and those of friends and
 * followed users. Feed ids are post ids. Anonymous posts pass the stand-in's moderation at once
 * (the author gets an "approve post" notification). Tabs are NEW (every post) and HOT (posts with
 * at least HOT_MIN_SCORE likes plus comments, ranked by that score).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PostRpcs {
    static final int HOT_MIN_SCORE = 1;
    static final List<String> TABS = List.of("NEW", "HOT");

    private PostRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("publish_post", PostRpcs::publishPost);
        rpcs.put("update_realname_post", PostRpcs::updateRealnamePost);
        rpcs.put("delete_realname_post", c -> deletePost(c, Store.REALNAME));
        rpcs.put("delete_anonymous_post", c -> deletePost(c, Store.ANONYMOUS));
        rpcs.put("get_post_by_id", c -> c.store.postJson(visiblePost(c, c.requireLong(0, "post")), viewer(c)));
        rpcs.put("get_post_from_key", PostRpcs::getPostFromKey);
        rpcs.put("get_all_post_tabs", c -> Store.array(TABS, JsonPrimitive::new));
        rpcs.put("page_feeds", PostRpcs::pageFeeds);
        rpcs.put("offset_feed", PostRpcs::offsetFeed);
        rpcs.put("page_public_posts", PostRpcs::pagePublicPosts);
        rpcs.put("page_user_posts", PostRpcs::pageUserPosts);
        rpcs.put("page_commented_posts", PostRpcs::pageCommentedPosts);
        rpcs.put("page_school_posts", PostRpcs::pageSchoolPosts);
        rpcs.put("like_post", c -> likePost(c, true));
        rpcs.put("unlike_post", c -> likePost(c, false));
        rpcs.put("create_report", PostRpcs::createReport);
        rpcs.put("reply_post", PostRpcs::replyPost);
        rpcs.put("reply_comment", PostRpcs::replyComment);
        rpcs.put("page_comments", PostRpcs::pageComments);
        rpcs.put("offset_comment", PostRpcs::offsetComment);
        rpcs.put("get_hot_comments", PostRpcs::hotComments);
        rpcs.put("like_comment", c -> likeComment(c, true));
        rpcs.put("unlike_comment", c -> likeComment(c, false));
        rpcs.put("update_anonymous_comment", PostRpcs::updateComment);
        rpcs.put("update_realname_comment", PostRpcs::updateComment);
        rpcs.put("delete_anonymous_comment", PostRpcs::deleteComment);
        rpcs.put("delete_realname_comment", PostRpcs::deleteComment);
    }

    private static Long viewer(Rpc.Call call) {
        Store.User u = call.optUser();
        return u != null ? u.uid : null;
    }

    private static String postType(String type) {
        if (Store.ANONYMOUS.equalsIgnoreCase(type)) {
            return Store.ANONYMOUS;
        }
        if (Store.REALNAME.equalsIgnoreCase(type)) {
            return Store.REALNAME;
        }
        throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Unknown post type " + type);
    }

    static Store.Post visiblePost(Rpc.Call call, long id) {
        Store.Post p = call.store.posts.get(id);
        if (p == null || p.status == Store.POST_DELETED) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "This post has been deleted");
        }
        if (!call.store.canSee(p, viewer(call))) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You have no right to see this post");
        }
        return p;
    }

    /** Users mentioned in a tag list's "@" entries. */
    private static Set<Long> mentions(JsonObject tags) {
        Set<Long> out = new LinkedHashSet<>();
        if (tags != null && tags.has("@")) {
            out.addAll(Rpc.idList(tags.get("@"), "uid"));
        }
        return out;
    }

    private static JsonObject tags(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    // publish_post(type, visibility, text) with kwargs {tag_list, images, original_post_id, medias, video_thumbnails}
    private static JsonElement publishPost(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Post p = new Store.Post();
        p.type = postType(call.str(0));
        p.visibility = call.str(1);
        p.text = call.str(2) == null ? "" : call.str(2);
        p.tags = tags(call.kw("tag_list"));
        p.attachments = store.attachments(call.kwargs, "images", "medias", "video_thumbnails");
        Long original = call.kwLong("original_post_id");
        if (original != null) {
            p.originalPostId = visiblePost(call, original).id;
        }
        if (p.text.trim().isEmpty() && p.attachments.images.isEmpty() && p.attachments.medias.isEmpty()
                && p.originalPostId == null) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "A post needs some text or an attachment");
        }
        p.id = store.newId();
        p.uid = me.uid;
        p.createTime = Store.now();
        p.updateTime = p.createTime;
        p.key = Store.randomHex(12);
        p.status = Store.POST_NORMAL;
        store.posts.put(p.id, p);
        boolean anonymous = Store.ANONYMOUS.equals(p.type);
        if (anonymous) {
            store.notify(me.uid, null, false, "approve post", p.id, null, null);
        }
        for (Long uid : mentions(p.tags)) {
            if (store.users.containsKey(uid) && store.canSee(p, uid)) {
                store.notify(uid, me.uid, anonymous, "tagged in post", p.id, null, null);
            }
        }
        return store.postJson(p, me.uid);
    }

    // update_realname_post(post_id) with kwargs {text, tag_list, img_list, media_list, video_thumbnail_list}
    private static JsonElement updateRealnamePost(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Post p = ownPost(call, call.requireLong(0, "post"), Store.REALNAME);
        if (call.kwargs.has("text")) {
            p.text = call.kwStr("text") == null ? "" : call.kwStr("text");
        }
        if (call.kwargs.has("tag_list")) {
            p.tags = tags(call.kw("tag_list"));
        }
        p.attachments = store.attachments(call.kwargs, "img_list", "media_list", "video_thumbnail_list");
        p.updateTime = Store.now();
        return store.postJson(p, me.uid);
    }

    private static Store.Post ownPost(Rpc.Call call, long id, String type) {
        Store.Post p = call.store.posts.get(id);
        if (p == null || p.status == Store.POST_DELETED) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "This post has been deleted");
        }
        if (p.uid != call.user().uid || !p.type.equals(type)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "This is not your post");
        }
        return p;
    }

    private static JsonElement deletePost(Rpc.Call call, String type) {
        Store.Post p = ownPost(call, call.requireLong(0, "post"), type);
        p.status = Store.POST_DELETED;
        p.updateTime = Store.now();
        return JsonNull.INSTANCE;
    }

    private static JsonElement getPostFromKey(Rpc.Call call) {
        String key = call.requireStr(0, "key");
        for (Store.Post p : call.store.posts.values()) {
            if (key.equals(p.key)) {
                return call.store.postJson(visiblePost(call, p.id), viewer(call));
            }
        }
        throw new Rpc.Refusal(Rpc.NOT_FOUND, "This post has been deleted");
    }

    /** The feed of a post type, newest first. */
    private static List<Store.Post> feed(Rpc.Call call, String type) {
        Store store = call.store;
        Store.User me = call.user();
        List<Store.Post> out = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (!p.type.equals(type) || !store.canSee(p, me.uid)) {
                continue;
            }
            if (Store.REALNAME.equals(type) && p.uid != me.uid && !store.areFriends(me.uid, p.uid)
                    && !store.follows(me.uid, p.uid)) {
                continue;
            }
            out.add(p);
        }
        Collections.reverse(out);
        return out;
    }

    private static String kwPostType(Rpc.Call call) {
        String type = call.kwStr("post_type");
        return postType(type == null ? Store.REALNAME : type);
    }

    // page_feeds(page, size) with kwargs {post_type}
    private static JsonElement pageFeeds(Rpc.Call call) {
        List<Store.Post> feed = feed(call, kwPostType(call));
        long me = call.user().uid;
        return Store.page(feed, call.page(0), call.pageSize(1, 10), p -> call.store.postJson(p, me));
    }

    /**
     * offset_feed(feed_id, count) with kwargs {post_type}: a negative count gives up to |count|
     * items older than feed_id, a positive one up to count items newer than it; newest first.
     */
    private static JsonElement offsetFeed(Rpc.Call call) {
        List<Store.Post> feed = feed(call, kwPostType(call));
        long me = call.user().uid;
        long from = call.requireLong(0, "feed id");
        int count = (int) call.longOr(1, -10);
        return Store.array(offset(feed, from, count, p -> p.id), p -> call.store.postJson(p, me));
    }

    /**
     * Items of a newest-first list after an id: older ones for a negative count, newer ones (the
     * closest first taken) for a positive one; the result is newest first.
     */
    static <T> List<T> offset(List<T> newestFirst, long fromId, int count, java.util.function.ToLongFunction<T> id) {
        List<T> out = new ArrayList<>();
        if (count < 0) {
            for (T item : newestFirst) {
                if (id.applyAsLong(item) < fromId && out.size() < -count) {
                    out.add(item);
                }
            }
        } else {
            for (int i = newestFirst.size() - 1; i >= 0 && out.size() < count; i--) {
                if (id.applyAsLong(newestFirst.get(i)) > fromId) {
                    out.add(0, newestFirst.get(i));
                }
            }
        }
        return out;
    }

    // page_public_posts(page, size) with kwargs {post_type, tab}
    private static JsonElement pagePublicPosts(Rpc.Call call) {
        Store store = call.store;
        Long viewer = viewer(call);
        String type = kwPostType(call);
        String tab = call.kwStr("tab") == null ? "NEW" : call.kwStr("tab");
        List<Store.Post> list = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (p.type.equals(type) && store.canSee(p, viewer) && !"friends".equalsIgnoreCase(p.visibility)
                    && store.tabList(p).has(tab)) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        list.sort((a, b) -> store.tabList(b).get(tab).getAsInt() - store.tabList(a).get(tab).getAsInt());
        return Store.page(list, call.page(0), call.pageSize(1, 10), p -> store.postJson(p, viewer));
    }

    /** page_user_posts(page, size, uid): the user's real-name posts; my own list also has my anonymous ones. */
    private static JsonElement pageUserPosts(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long uid = call.longOr(2, me.uid);
        store.user(uid);
        List<Store.Post> list = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (p.uid == uid && store.canSee(p, me.uid) && (uid == me.uid || Store.REALNAME.equals(p.type))) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        return Store.page(list, call.page(0), call.pageSize(1, 10), p -> store.postJson(p, me.uid));
    }

    private static JsonElement pageCommentedPosts(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        List<Store.Post> list = store.commentedPosts(me.uid);
        list.removeIf(p -> !store.canSee(p, me.uid));
        return Store.page(list, call.page(0), call.pageSize(1, 10), p -> store.postJson(p, me.uid));
    }

    /** page_school_posts(school_id, page, size): posts tagged from or to the school. */
    private static JsonElement pageSchoolPosts(Rpc.Call call) {
        Store store = call.store;
        Long viewer = viewer(call);
        long schoolId = call.requireLong(0, "school");
        store.school(schoolId);
        List<Store.Post> list = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (store.canSee(p, viewer) && taggedWith(p.tags, schoolId)) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        return Store.page(list, call.page(1), call.pageSize(2, 10), p -> store.postJson(p, viewer));
    }

    private static boolean taggedWith(JsonObject tags, long schoolId) {
        if (tags == null) {
            return false;
        }
        for (String side : new String[]{"from", "to"}) {
            JsonElement list = tags.get(side);
            if (list != null && list.isJsonArray()) {
                for (JsonElement t : list.getAsJsonArray()) {
                    if (t.isJsonObject() && t.getAsJsonObject().has("id")
                            && String.valueOf(schoolId).equals(t.getAsJsonObject().get("id").getAsString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** like_post / unlike_post(post_id): the new like count, or a null body when nothing changed. */
    private static JsonElement likePost(Rpc.Call call, boolean like) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Post p = visiblePost(call, call.requireLong(0, "post"));
        boolean changed;
        if (like) {
            changed = p.likes.putIfAbsent(me.uid, Store.now()) == null;
            if (changed) {
                store.notify(p.uid, me.uid, Store.ANONYMOUS.equals(p.type), "like post", p.id, null, null);
            }
        } else {
            changed = p.likes.remove(me.uid) != null;
        }
        return changed ? new JsonPrimitive(p.likes.size()) : JsonNull.INSTANCE;
    }

    // create_report(type 0 post / 1 comment / 2 avatar / 3 user / 4 image, id, reason, images)
    private static JsonElement createReport(Rpc.Call call) {
        Store.User me = call.user();
        Integer type = call.optInt(0);
        if (type == null || type < 0 || type > 4) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Unknown report type");
        }
        call.store.reports.add(Store.obj("uid", me.uid, "type", type, "target_id", call.optLong(1),
                "reason", call.str(2), "images", call.arg(3), "time", Store.now()));
        return JsonNull.INSTANCE;
    }

    // ---- comments ----

    private static Store.Comment newComment(Rpc.Call call, Store.Post post, String type, String text) {
        Store store = call.store;
        Store.Comment c = new Store.Comment();
        c.type = postType(type);
        c.text = text == null ? "" : text;
        c.tags = tags(call.kw("tag_list"));
        c.attachments = store.attachments(call.kwargs, "images", "medias", "video_thumbnails");
        if (c.text.trim().isEmpty() && c.attachments.images.isEmpty() && c.attachments.medias.isEmpty()) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "A comment needs some text or an attachment");
        }
        c.id = store.newId();
        c.postId = post.id;
        c.uid = call.user().uid;
        c.createTime = Store.now();
        c.updateTime = c.createTime;
        return c;
    }

    private static void notifyMentions(Rpc.Call call, Store.Comment c, Store.Post post) {
        for (Long uid : mentions(c.tags)) {
            if (call.store.users.containsKey(uid) && call.store.canSee(post, uid)) {
                call.store.notify(uid, c.uid, Store.ANONYMOUS.equals(c.type), "tagged in comment", post.id, null, null);
            }
        }
    }

    // reply_post(post_id, type, text) with kwargs {images, medias, tag_list, video_thumbnails}
    private static JsonElement replyPost(Rpc.Call call) {
        Store store = call.store;
        Store.Post post = visiblePost(call, call.requireLong(0, "post"));
        Store.Comment c = newComment(call, post, call.str(1), call.str(2));
        store.comments.put(c.id, c);
        store.notify(post.uid, c.uid, Store.ANONYMOUS.equals(c.type), "reply post", post.id, null, null);
        notifyMentions(call, c, post);
        return store.commentJson(c, c.uid, true);
    }

    // reply_comment(comment_id, type, text): a reply in the comment's thread
    private static JsonElement replyComment(Rpc.Call call) {
        Store store = call.store;
        Store.Comment parent = visibleComment(call, call.requireLong(0, "comment"));
        Store.Post post = visiblePost(call, parent.postId);
        Store.Comment c = newComment(call, post, call.str(1), call.str(2));
        c.branchId = parent.branchId != null ? parent.branchId : parent.id;
        store.comments.put(c.id, c);
        store.notify(parent.uid, c.uid, Store.ANONYMOUS.equals(c.type), "reply comment", post.id, null, null);
        notifyMentions(call, c, post);
        return store.commentJson(c, c.uid, true);
    }

    private static Store.Comment visibleComment(Rpc.Call call, long id) {
        Store.Comment c = call.store.comments.get(id);
        if (c == null || c.deleted) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "This comment has been deleted");
        }
        visiblePost(call, c.postId);
        return c;
    }

    /** The comments a query names: top-level ones, or the replies in branch_id's thread; oldest first. */
    private static List<Store.Comment> thread(Rpc.Call call, Store.Post post) {
        Store store = call.store;
        Long viewer = viewer(call);
        boolean topLevel = call.kwBool("is_top_level_comment", true);
        Long branch = call.kwLong("branch_id");
        List<Store.Comment> out = new ArrayList<>();
        for (Store.Comment c : store.liveComments(post.id)) {
            if (viewer != null && store.blockedEitherWay(viewer, c.uid)) {
                continue;
            }
            if (branch != null ? branch.equals(c.branchId) : (topLevel == (c.branchId == null))) {
                out.add(c);
            }
        }
        return out;
    }

    // page_comments(post_id, page, size) with kwargs {reverse, is_top_level_comment, branch_id};
    // newest first, or oldest first when reverse is true
    private static JsonElement pageComments(Rpc.Call call) {
        Store store = call.store;
        Store.Post post = visiblePost(call, call.requireLong(0, "post"));
        List<Store.Comment> list = thread(call, post);
        if (!call.kwBool("reverse", false)) {
            Collections.reverse(list);
        }
        Long viewer = viewer(call);
        return Store.page(list, call.page(1), call.pageSize(2, 10), c -> store.commentJson(c, viewer, true));
    }

    // offset_comment(post_id, last_id, count): +count newer than last_id (oldest first), -count older (newest first)
    private static JsonElement offsetComment(Rpc.Call call) {
        Store store = call.store;
        Store.Post post = visiblePost(call, call.requireLong(0, "post"));
        List<Store.Comment> list = thread(call, post);
        long last = call.requireLong(1, "last comment");
        int count = (int) call.longOr(2, -10);
        Collections.reverse(list);
        List<Store.Comment> picked = offset(list, last, count, c -> c.id);
        if (count > 0) {
            Collections.reverse(picked);
        }
        Long viewer = viewer(call);
        return Store.array(picked, c -> store.commentJson(c, viewer, true));
    }

    /** get_hot_comments(post_id): up to 3 top-level comments with likes, the most liked first. */
    private static JsonElement hotComments(Rpc.Call call) {
        Store store = call.store;
        Store.Post post = visiblePost(call, call.requireLong(0, "post"));
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : store.liveComments(post.id)) {
            if (c.branchId == null && !c.likes.isEmpty()) {
                list.add(c);
            }
        }
        list.sort((a, b) -> b.likes.size() != a.likes.size() ? b.likes.size() - a.likes.size() : Long.compare(a.id, b.id));
        Long viewer = viewer(call);
        return Store.array(list.subList(0, Math.min(3, list.size())), c -> store.commentJson(c, viewer, true));
    }

    // like_comment / unlike_comment(comment_id) -> the like count
    private static JsonElement likeComment(Rpc.Call call, boolean like) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Comment c = visibleComment(call, call.requireLong(0, "comment"));
        if (like) {
            if (c.likes.putIfAbsent(me.uid, Store.now()) == null) {
                store.notify(c.uid, me.uid, Store.ANONYMOUS.equals(c.type), "like comment", c.postId, null, null);
            }
        } else {
            c.likes.remove(me.uid);
        }
        return new JsonPrimitive(c.likes.size());
    }

    // update_*_comment(comment_id) with kwargs {text, tag_list, img_list, media_list, video_thumbnail_list};
    // the name's kind follows the screen (secret or social), so either name edits the comment
    private static JsonElement updateComment(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Comment c = visibleComment(call, call.requireLong(0, "comment"));
        if (c.uid != me.uid) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "This is not your comment");
        }
        if (call.kwargs.has("text")) {
            c.text = call.kwStr("text") == null ? "" : call.kwStr("text");
        }
        if (call.kwargs.has("tag_list")) {
            c.tags = tags(call.kw("tag_list"));
        }
        c.attachments = store.attachments(call.kwargs, "img_list", "media_list", "video_thumbnail_list");
        c.updateTime = Store.now();
        return store.commentJson(c, me.uid, true);
    }

    /**
     * delete_*_comment(comment_id): by its author or by the post's owner; its replies go too. The
     * name's kind follows the screen (secret or social), so either name deletes the comment.
     */
    private static JsonElement deleteComment(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Comment c = visibleComment(call, call.requireLong(0, "comment"));
        Store.Post post = store.posts.get(c.postId);
        if (c.uid != me.uid && (post == null || post.uid != me.uid)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You cannot delete this comment");
        }
        c.deleted = true;
        for (Store.Comment r : store.replies(c.id)) {
            r.deleted = true;
        }
        return JsonNull.INSTANCE;
    }

}
