/*
 * Part of the stand-in for the app's backend (see StubServer): private messages. One-to-one and
 * group conversations, their messages and unread counts, members, names and avatars. A user who
 * is not a member gets a 1031 refusal (the app's quit handler takes that as already quit).
 * Quitting a one-to-one conversation hides it until the next message brings the user back.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class MessageRpcs {
    private MessageRpcs() {
    }

    static void register(Map<String, Rpc.Handler> rpcs) {
        rpcs.put("create_conversation", MessageRpcs::createConversation);
        rpcs.put("get_conversation", c -> c.store.conversationJson(member(c, c.requireLong(0, "conversation")), c.user().uid));
        rpcs.put("page_user_conversations", MessageRpcs::pageUserConversations);
        rpcs.put("page_messages", MessageRpcs::pageMessages);
        rpcs.put("offset_message", MessageRpcs::offsetMessage);
        rpcs.put("create_message", MessageRpcs::createMessage);
        rpcs.put("get_conversation_avatar", MessageRpcs::getConversationAvatar);
        rpcs.put("quit_conversation", MessageRpcs::quitConversation);
        rpcs.put("rename_conversation", MessageRpcs::renameConversation);
        rpcs.put("page_conversation_members", MessageRpcs::pageMembers);
        rpcs.put("add_conversation_members", MessageRpcs::addMembers);
        rpcs.put("remove_conversation_members", MessageRpcs::removeMembers);
    }

    static Store.Conversation member(Rpc.Call call, long id) {
        Store.Conversation c = call.store.conversations.get(id);
        if (c == null || !c.members.contains(call.user().uid)) {
            throw new Rpc.Refusal(Rpc.NOT_A_MEMBER, "You are not in this conversation");
        }
        return c;
    }

    private static Store.Conversation ownedGroup(Rpc.Call call, long id) {
        Store.Conversation c = member(call, id);
        if (c.oneToOne || c.ownerUid != call.user().uid) {
            throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "Only the group's admin can do this");
        }
        return c;
    }

    private static String type(String type) {
        return Store.ANONYMOUS.equalsIgnoreCase(type) ? Store.ANONYMOUS : Store.REALNAME;
    }

    /**
     * create_conversation([uid...], subject, message[, one_to_one, type]) with kwargs {images,
     * medias}: a one-to-one conversation (one uid and no subject) is reused if it exists. The
     * message, if any, is its first message. The body is the conversation.
     */
    private static JsonElement createConversation(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        List<Long> uids = new ArrayList<>();
        for (Long uid : call.longs(0)) {
            if (uid != me.uid && !uids.contains(uid)) {
                store.user(uid);
                if (store.blockedEitherWay(me.uid, uid)) {
                    throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You cannot message this user");
                }
                uids.add(uid);
            }
        }
        if (uids.isEmpty()) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "A conversation needs another member");
        }
        String subject = call.str(1);
        boolean oneToOne = call.bool(3, uids.size() == 1 && subject == null) && uids.size() == 1;
        String type = type(call.str(4));
        long now = Store.now();
        Store.Conversation conv = null;
        if (oneToOne) {
            long other = uids.get(0);
            for (Store.Conversation c : store.conversations.values()) {
                if (c.oneToOne && c.type.equals(type) && ((c.ownerUid == me.uid && c.uid2 == other)
                        || (c.ownerUid == other && c.uid2 == me.uid))) {
                    conv = c;
                }
            }
        }
        if (conv == null) {
            conv = new Store.Conversation();
            conv.id = store.newId();
            conv.type = type;
            conv.oneToOne = oneToOne;
            conv.subject = oneToOne ? null : subject;
            conv.ownerUid = me.uid;
            conv.uid2 = oneToOne ? uids.get(0) : null;
            conv.createTime = now;
            conv.updateTime = now;
            conv.members.add(me.uid);
            conv.members.addAll(uids);
            store.conversations.put(conv.id, conv);
        } else {
            for (Long uid : List.of(conv.ownerUid, conv.uid2)) {
                if (!conv.members.contains(uid)) {
                    conv.members.add(uid);
                }
            }
        }
        Store.Message first = addMessage(call, conv, call.str(2), null);
        if (!oneToOne) {
            for (Long uid : uids) {
                store.notify(uid, me.uid, Store.ANONYMOUS.equals(type), "conversation", null, conv.id,
                        first != null ? first.text : conv.subject);
            }
        }
        return store.conversationJson(conv, me.uid);
    }

    /** Adds a message with the kwargs' attachments, or returns null when there is nothing to send. */
    private static Store.Message addMessage(Rpc.Call call, Store.Conversation conv, String text, String appMessageId) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Attachments attachments = store.attachments(call.kwargs, "images", "medias", "video_thumbnails");
        if ((text == null || text.isEmpty()) && attachments.images.isEmpty() && attachments.medias.isEmpty()) {
            return null;
        }
        Store.Message m = new Store.Message();
        m.id = store.newId();
        m.conversationId = conv.id;
        m.uid = me.uid;
        m.text = text == null ? "" : text;
        m.attachments = attachments;
        m.appMessageId = appMessageId;
        m.createTime = Store.now();
        store.messages.put(m.id, m);
        conv.updateTime = m.createTime;
        conv.lastRead.put(me.uid, m.id);
        if (conv.oneToOne) {
            // a one-to-one conversation comes back to a member who had quit it
            for (Long uid : List.of(conv.ownerUid, conv.uid2)) {
                if (!conv.members.contains(uid) && store.users.containsKey(uid)) {
                    conv.members.add(uid);
                }
            }
        }
        return m;
    }

    /**
     * page_user_conversations(page, size) with kwargs {unread, exclude_ids}: my conversations, the
     * latest active first; only those with unread messages when unread is true.
     */
    private static JsonElement pageUserConversations(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        boolean unreadOnly = call.kwBool("unread", false);
        List<Long> exclude = Rpc.longList(call.kw("exclude_ids"));
        List<Store.Conversation> list = new ArrayList<>();
        for (Store.Conversation c : store.conversations.values()) {
            if (c.members.contains(me.uid) && !exclude.contains(c.id)
                    && (!unreadOnly || store.unreadCount(c, me.uid) > 0)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.updateTime != b.updateTime ? Long.compare(b.updateTime, a.updateTime) : Long.compare(b.id, a.id));
        return Store.page(list, call.page(0), call.pageSize(1, 50), c -> store.conversationJson(c, me.uid));
    }

    private static List<Store.Message> messagesOf(Store store, long conversationId) {
        List<Store.Message> out = new ArrayList<>();
        for (Store.Message m : store.messages.values()) {
            if (m.conversationId == conversationId) {
                out.add(m);
            }
        }
        return out;
    }

    private static void markRead(Store.Conversation c, long uid, List<Store.Message> seen) {
        long last = c.lastRead.getOrDefault(uid, 0L);
        for (Store.Message m : seen) {
            last = Math.max(last, m.id);
        }
        c.lastRead.put(uid, last);
    }

    // page_messages(conversation_id, page, size) -> [[message...], total], newest first; marks them read
    private static JsonElement pageMessages(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        List<Store.Message> list = messagesOf(store, c.id);
        Collections.reverse(list);
        int page = call.page(1);
        int size = call.pageSize(2, 10);
        markRead(c, me.uid, list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size)));
        return Store.page(list, page, size, m -> store.messageJson(m, me.uid));
    }

    // offset_message(conversation_id, after_id, count) -> messages after after_id, oldest first; marks them read
    private static JsonElement offsetMessage(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        long after = call.longOr(1, 0);
        int count = (int) call.longOr(2, 100);
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message m : messagesOf(store, c.id)) {
            if (count > 0 ? m.id > after && list.size() < count : m.id < after) {
                list.add(m);
            }
        }
        if (count < 0) {
            list = list.subList(Math.max(0, list.size() + count), list.size());
        }
        markRead(c, me.uid, list);
        return Store.array(list, m -> store.messageJson(m, me.uid));
    }

    // create_message(conversation_id, text) with kwargs {app_message_id, images, medias} -> the message
    private static JsonElement createMessage(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        if (c.oneToOne) {
            long other = c.ownerUid == me.uid ? c.uid2 : c.ownerUid;
            if (store.blockedEitherWay(me.uid, other)) {
                throw new Rpc.Refusal(Rpc.NOT_ALLOWED, "You cannot message this user");
            }
        }
        Store.Message m = addMessage(call, c, call.str(1), call.kwStr("app_message_id"));
        if (m == null) {
            throw new Rpc.Refusal(Rpc.BAD_ARGUMENT, "The message is empty");
        }
        return store.messageJson(m, me.uid);
    }

    private static JsonElement getConversationAvatar(Rpc.Call call) {
        Store store = call.store;
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        Store.Image img = c.avatarId != null ? store.images.get(c.avatarId) : null;
        return img != null ? store.imageJson(img) : JsonNull.INSTANCE;
    }

    /** quit_conversation(id): a group's admin hands the group to the next member. */
    private static JsonElement quitConversation(Rpc.Call call) {
        Store.User me = call.user();
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        c.members.remove(me.uid);
        if (!c.oneToOne && c.ownerUid == me.uid && !c.members.isEmpty()) {
            c.ownerUid = c.members.get(0);
        }
        return JsonNull.INSTANCE;
    }

    private static JsonElement renameConversation(Rpc.Call call) {
        Store.Conversation c = ownedGroup(call, call.requireLong(0, "conversation"));
        String subject = call.requireStr(1, "name").trim();
        c.subject = subject;
        c.updateTime = Store.now();
        return call.store.conversationJson(c, call.user().uid);
    }

    // page_conversation_members(id, page, size) -> [[user...], total], the admin first
    private static JsonElement pageMembers(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Conversation c = member(call, call.requireLong(0, "conversation"));
        List<Long> members = new ArrayList<>(c.members);
        if (members.remove(c.ownerUid)) {
            members.add(0, c.ownerUid);
        }
        members.removeIf(uid -> !store.users.containsKey(uid));
        return Store.page(members, call.page(1), call.pageSize(2, 20), uid -> store.userJson(store.users.get(uid), me.uid));
    }

    // add_conversation_members(id, [uid...])
    private static JsonElement addMembers(Rpc.Call call) {
        Store store = call.store;
        Store.User me = call.user();
        Store.Conversation c = ownedGroup(call, call.requireLong(0, "conversation"));
        for (Long uid : call.longs(1)) {
            store.user(uid);
            if (!c.members.contains(uid) && !store.blockedEitherWay(me.uid, uid)) {
                c.members.add(uid);
                c.lastRead.remove(uid);
                store.notify(uid, me.uid, Store.ANONYMOUS.equals(c.type), "conversation", null, c.id, c.subject);
            }
        }
        return store.conversationJson(c, me.uid);
    }

    // remove_conversation_members(id, [uid...])
    private static JsonElement removeMembers(Rpc.Call call) {
        Store.User me = call.user();
        Store.Conversation c = ownedGroup(call, call.requireLong(0, "conversation"));
        for (Long uid : call.longs(1)) {
            if (uid != me.uid) {
                c.members.remove(uid);
            }
        }
        return call.store.conversationJson(c, me.uid);
    }
}
