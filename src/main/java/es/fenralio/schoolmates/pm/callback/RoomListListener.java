package es.fenralio.schoolmates.pm.callback;

import java.util.ArrayList;

import es.fenralio.schoolmates.main.profile.UserInfo;

/**
 * Reports when the room list starts loading, the rooms it loaded and the empty case.
 */
public interface RoomListListener {
    void onListLoading();

    void onRoomsLoaded(ArrayList<UserInfo> result, boolean loadsEarlier);

    void onListEmpty();
}
