package es.fenralio.schoolmates.main;

/**
 * Host of the feed lists: hides and shows the top bar while a list scrolls, and shows the new-post
 * indicators and the scroll-to-top button.
 */
public interface ScrollCallback {

    /**
     * Hides the top bar.
     */
    void hideHeader();

    /**
     * Shows the top bar.
     */
    void showHeader();

    int getHeaderHeight();

    /**
     * Reports whether the new-post indicator of the given type (secret or social) is shown.
     */
    boolean isNewPostIndicatorShown(boolean secret);

    /**
     * Shows or hides the new secret posts indicator.
     */
    void setNewSecretPostsVisible(boolean visible);

    /**
     * Shows or hides the new social posts indicator.
     */
    void setNewSocialPostsVisible(boolean visible);

    /**
     * Shows the scroll-to-top button.
     */
    void showScrollTopButton();

    /**
     * Hides the scroll-to-top button.
     */
    void hideScrollTopButton();

    /**
     * True while the host's pager is being swiped.
     */
    boolean isPagerScrolling();
}
