package es.fenralio.schoolmates.playlist;

/**
 * Receives the outcome of a follow or unfollow request made from PlaylistAdapter.
 */
public interface PlaylistCallback {
    /**
     * followedCount (the new followed-school count) is the "body" of a successful response.
     */
    void onFollowed(long followedCount);

    void onFailure();
}
