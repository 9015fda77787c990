/*
 * Runs member RPCs for one conversation and reports through MemberListListener. loadMemberPage
 * fetches members in pages of pageSize and is skipped while loading is true. Adding and removing
 * set loading too but do not check it, and each response callback clears it. The list sent is
 * handed to the callback, so the listener gets back what was changed.
 */
package es.fenralio.schoolmates.pm.loader;

import android.content.Context;

import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.callback.MemberListListener;

import java.util.ArrayList;

public final class MessagePageLoader {
    public final Context context;
    private final int pageSize = 20;
    public boolean loading = false;
    public final MemberListListener listener;

    public MessagePageLoader(Context context, MemberListListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void loadMemberPage(long id, int page) {
        if (!loading) {
            loading = true;
            if (listener != null) {
                listener.onLoading();
            }
            HttpRequestTask task = new HttpRequestTask(context, false, null);
            task.listener = new MessagePageCallback(this);
            // The arguments go in this order: conversation id, page number, then the page size of
            // 20.
            task.start(new RpcRequest("page_conversation_members").addToArgs(id).addToArgs(page).addToArgs(pageSize));
        }
    }

    public void addMemberToRoom(long id, ArrayList<UserInfo> users) {
        // Only uids go to the server, while the full UserInfo list is kept for onMembersAdded.
        ArrayList<Long> uids = new ArrayList<>();
        for (UserInfo user : users) {
            uids.add(user.uid);
        }
        // Set without a check, so a member page load started before the reply arrives is refused.
        loading = true;
        HttpRequestTask task = new HttpRequestTask(context, false, null);
        task.listener = new MessageSendCallback(this, users);
        task.start(new RpcRequest("add_conversation_members").addToArgs(id).addToArgs(uids));
    }

    public void removeMembers(long id, ArrayList<Long> uids) {
        loading = true;
        HttpRequestTask task = new HttpRequestTask(context, false, null);
        task.listener = new MessageReadCallback(this, uids);
        task.start(new RpcRequest("remove_conversation_members").addToArgs(id).addToArgs(uids));
    }
}
