/*
 * Receives the outcomes of member page loads, member adds and member removals, including when a
 * load starts and each failure.
 */
package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import es.fenralio.schoolmates.main.profile.UserInfo;

public interface MemberListListener {
    void onLoading();

    void onLoadFailed();

    void onMoreMembersLoaded(ArrayList<UserInfo> result);

    void onMembersAdded(ArrayList<UserInfo> users);

    void onAddFailed();

    void onMembersRemoved(ArrayList<Long> uids);

    void onRemoveFailed();
}
