/*
 * Callback the host activity implements to learn that the friend-adding step has finished.
 */
package es.fenralio.schoolmates.start;

public interface AddFriendListener {
    void onFriendsAdded();
}
