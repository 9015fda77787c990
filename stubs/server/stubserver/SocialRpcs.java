/*
 * Part of the stand-in for the app's backend (see StubServer): friends, friend requests, follows,
 * blocks, the user searches, Facebook friends and notifications.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SocialRpcs {
    private SocialRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("add_friend", c -> addFriend(c, c.requireLong(0, "uid")));
        rpcs.put("add_friends", SocialRpcs::addFriends);
        rpcs.put("remove_friend", SocialRpcs::removeFriend);
        rpcs.put("reject_friend_request", SocialRpcs::rejectFriendRequest);
        rpcs.put("follow_user", SocialRpcs::followUser);
        rpcs.put("unfollow_user", SocialRpcs::unfollowUser);
        rpcs.put("block_user", SocialRpcs::blockUser);
        rpcs.put("unblock_user", SocialRpcs::unblockUser);
        rpcs.put("page_friend_requests", SocialRpcs::pageFriendRequests);
        rpcs.put("page_friends", c -> pageRelation(c, c.store.friends, false));
        rpcs.put("page_following_users", c -> pageRelation(c, c.store.follows, false));
        rpcs.put("page_user_followers", c -> pageRelation(c, c.store.follows, true));
        rpcs.put("page_blocked_users", SocialRpcs::pageBlockedUsers);
        rpcs.put("page_search_users", c -> search(c, false));
        rpcs.put("page_search_friends", c -> search(c, true));
        rpcs.put("page_user_facebook_friends", SocialRpcs::pageFacebookFriends);
        rpcs.put("page_notifications", SocialRpcs::pageNotifications);
        rpcs.put("update_notification_status", SocialRpcs::updateNotificationStatus);
    }

    private static Store.User other(Rpc.Call call, long uid) {
        Store.User me = call.user();
        if (uid == me.uid) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "This is your own account");
        }
        return call.store.user(uid);
    }

    /**
     * add_friend(uid): accepts the user's pending request to me, else sends mine. Refused when
     * either has blocked the other.
     */
    private static JsonElement addFriend(Rpc.Call call, long uid) {
        Store store = call.store;
        Store.User me = call.user();
        Store.User other = other(call, uid);
        if (store.blockedEitherWay(me.uid, other.uid)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You cannot add this user as a friend");
        }
        if (store.areFriends(me.uid, other.uid)) {
            return new JsonPrimitive("friends");
        }
        long now = Store.now();
        if (Store.of(store.friendRequests, me.uid).remove(other.uid) != null) {
            Store.of(store.friends, me.uid).put(other.uid, now);
            Store.of(store.friends, other.uid).put(me.uid, now);
            Store.of(store.friendRequests, other.uid).remove(me.uid);
            store.notify(other.uid, me.uid, false, "friend accepted", null, null, null);
            return new JsonPrimitive("friends");
        }
        if (!Store.of(store.friendRequests, other.uid).containsKey(me.uid)) {
            Store.of(store.friendRequests, other.uid).put(me.uid, now);
            store.notify(other.uid, me.uid, false, "friend request", null, null, null);
        }
        return new JsonPrimitive("requesting");
    }

    // add_friends([uid...])
    private static JsonElement addFriends(Rpc.Call call) {
        int done = 0;
        for (Long uid : call.longs(0)) {
            try {
                addFriend(call, uid);
                done++;
            } catch (Rpc.Refusal e) {
                // the others still go ahead
            }
        }
        return new JsonPrimitive(done);
    }

    // remove_friend(uid): ends the friendship, or withdraws my pending request
    private static JsonElement removeFriend(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.User other = other(call, call.requireLong(0, "uid"));
        boolean removed = Store.of(store.friends, me.uid).remove(other.uid) != null;
        Store.of(store.friends, other.uid).remove(me.uid);
        removed |= Store.of(store.friendRequests, other.uid).remove(me.uid) != null;
        if (!removed) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "You are not friends");
        }
        return JsonNull.INSTANCE;
    }

    // reject_friend_request(uid)
    private static JsonElement rejectFriendRequest(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long uid = call.requireLong(0, "uid");
        if (Store.of(store.friendRequests, me.uid).remove(uid) == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "No friend request from this user");
        }
        store.notify(uid, me.uid, false, "friend rejected", null, null, null);
        return JsonNull.INSTANCE;
    }

    private static JsonElement followUser(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.User other = other(call, call.requireLong(0, "uid"));
        if (store.blockedEitherWay(me.uid, other.uid)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You cannot follow this user");
        }
        if (Store.of(store.follows, me.uid).put(other.uid, Store.now()) == null) {
            store.notify(other.uid, me.uid, false, "follow", null, null, null);
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement unfollowUser(Rpc.Call call) {
        Store.User me = call.user();
        if (Store.of(call.store.follows, me.uid).remove(call.requireLong(0, "uid")) == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "You are not following this user");
        }
        return JsonNull.INSTANCE;
    }

    /** block_user(uid): also ends friendship, requests and follows both ways. */
    private static JsonElement blockUser(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.User other = other(call, call.requireLong(0, "uid"));
        Store.of(store.blocks, me.uid).put(other.uid, Store.now());
        for (Map<Long, Map<Long, Long>> relation : List.of(store.friends, store.friendRequests, store.follows)) {
            Store.of(relation, me.uid).remove(other.uid);
            Store.of(relation, other.uid).remove(me.uid);
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement unblockUser(Rpc.Call call) {
        Store.User me = call.user();
        if (Store.of(call.store.blocks, me.uid).remove(call.requireLong(0, "uid")) == null) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "This user is not blocked");
        }
        return JsonNull.INSTANCE;
    }

    // page_friend_requests(page, size): users asking me, the newest request first
    private static JsonElement pageFriendRequests(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        List<Long> uids = newestFirst(Store.of(store.friendRequests, me.uid));
        return Store.page(uids, call.page(0), call.pageSize(1, 10), uid -> store.userJson(store.users.get(uid), me.uid));
    }

    /**
     * page_friends / page_following_users / page_user_followers(page, size[, uid]). Followers are
     * the users whose follow list holds uid.
     */
    private static JsonElement pageRelation(Rpc.Call call, Map<Long, Map<Long, Long>> relation, boolean reverse) {
        Store store = call.store;
        Store.User me = call.user();
        long uid = call.longOr(2, me.uid);
        store.user(uid);
        if (uid != me.uid && store.blocked(uid, me.uid)) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You have no right to see this user");
        }
        List<Long> uids;
        if (reverse) {
            Map<Long, Long> followers = new java.util.LinkedHashMap<>();
            for (Map.Entry<Long, Map<Long, Long>> e : relation.entrySet()) {
                Long since = e.getValue().get(uid);
                if (since != null) {
                    followers.put(e.getKey(), since);
                }
            }
            uids = newestFirst(followers);
        } else {
            uids = newestFirst(Store.of(relation, uid));
        }
        uids.removeIf(u -> !store.users.containsKey(u));
        return Store.page(uids, call.page(0), call.pageSize(1, 10), u -> store.userJson(store.users.get(u), me.uid));
    }

    private static JsonElement pageBlockedUsers(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        List<Long> uids = newestFirst(Store.of(store.blocks, me.uid));
        uids.removeIf(u -> !store.users.containsKey(u));
        return Store.page(uids, call.page(0), call.pageSize(1, 10), u -> store.userJson(store.users.get(u), me.uid));
    }

    private static List<Long> newestFirst(Map<Long, Long> since) {
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(since.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, Long> e : entries) {
            out.add(e.getKey());
        }
        return out;
    }

    /**
     * page_search_users / page_search_friends(keyword, page, size): users (or my friends) whose
     * name or e-mail holds the keyword; "%" or an empty keyword matches everyone.
     */
    private static JsonElement search(Rpc.Call call, boolean friendsOnly) {
        Store store = call.store;
        Store.User me = call.user();
        String keyword = call.str(0) == null ? "" : call.str(0).replace("%", "").trim().toLowerCase(Locale.ROOT);
        List<Store.User> found = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (u.uid == me.uid || store.blockedEitherWay(me.uid, u.uid)
                    || (friendsOnly && !store.areFriends(me.uid, u.uid))) {
                continue;
            }
            if (keyword.isEmpty() || matches(u.name, keyword) || matches(u.email, keyword)) {
                found.add(u);
            }
        }
        found.sort((a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name)));
        return Store.page(found, call.page(1), call.pageSize(2, 10), u -> store.userJson(u, me.uid));
    }

    static boolean matches(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(keyword);
    }

    /**
     * page_user_facebook_friends(page, size) with an optional kwargs keyword: the app's users whose
     * Facebook accounts are friends of mine.
     */
    private static JsonElement pageFacebookFriends(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        FacebookDirectory.Account account = me.fbUid != null ? FacebookDirectory.ACCOUNTS.get(me.fbUid) : null;
        if (account == null) {
            throw new Rpc.Refusal(Rpc.INVALID_FACEBOOK_USER, "No Facebook account is linked");
        }
        String keyword = call.kwStr("keyword");
        keyword = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<Store.User> found = new ArrayList<>();
        for (String fbId : account.friends) {
            Store.User u = store.userByFacebook(fbId);
            if (u != null && !store.blockedEitherWay(me.uid, u.uid) && (keyword.isEmpty() || matches(u.name, keyword))) {
                found.add(u);
            }
        }
        return Store.page(found, call.page(0), call.pageSize(1, 10), u -> store.userJson(u, me.uid));
    }

    // page_notifications(page, size) -> [[notification...], unread count]
    private static JsonElement pageNotifications(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        List<Store.Notification> mine = new ArrayList<>();
        int unread = 0;
        for (Store.Notification n : store.notifications.values()) {
            if (n.uid == me.uid) {
                mine.add(0, n);
                if ("unread".equals(n.status)) {
                    unread++;
                }
            }
        }
        com.google.gson.JsonArray body = Store.page(mine, call.page(0), call.pageSize(1, 10), store::notificationJson);
        body.set(1, new JsonPrimitive(unread));
        return body;
    }

    /**
     * update_notification_status(nid, status): "viewed" marks that notification and all older
     * unread ones viewed; "checked" marks that one checked.
     */
    private static JsonElement updateNotificationStatus(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        long nid = call.requireLong(0, "notification");
        String status = call.requireStr(1, "status");
        Store.Notification target = store.notifications.get(nid);
        if (target == null || target.uid != me.uid) {
            throw new Rpc.Refusal(Rpc.NOT_FOUND, "Notification not found");
        }
        if ("viewed".equalsIgnoreCase(status)) {
            for (Store.Notification n : store.notifications.values()) {
                if (n.uid == me.uid && n.id <= nid && "unread".equals(n.status)) {
                    n.status = "viewed";
                }
            }
        } else if ("checked".equalsIgnoreCase(status)) {
            target.status = "checked";
        } else {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "Unknown status " + status);
        }
        return JsonNull.INSTANCE;
    }
}
