package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import es.fenralio.schoolmates.main.profile.UserInfo;

/**
 * Reports a page of the user search: its start, the users it loaded and its failure.
 */
public interface RoomListListener {
    void onPageLoadFailed();

    void onUsersLoaded(ArrayList<UserInfo> result, boolean endReached);

    void onPageLoadStarted();
}
