package es.fenralio.schoolmates.playlist;

/**
 * Receives the outcome of a follow or unfollow request made from PlaylistAdapter.
 */
public interface PlaylistCallback {
    /**
     * uid is the "body" value of a successful response.
     */
    void onFollowed(long uid);

    void onFailure();
}
