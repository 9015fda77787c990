/*
 * Host callbacks for opening a playlist and for the outcome of the follow step.
 */
package es.fenralio.schoolmates.start;

public interface FollowSchoolListener {
    void onPlaylistSelected(int playlistId);

    void onFollowResult(boolean isFacebook);
}
