package es.fenralio.schoolmates.main.profile;

/**
 * Outcome of a follow_schools or unfollow_schools request: onSuccess or onFailure.
 */
public interface PagingCallback {
    void onSuccess();

    void onFailure();
}
