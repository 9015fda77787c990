package es.fenralio.schoolmates.pm.callback;

/**
 * Callback for loading the next page of content in paginated lists.
 */
public interface PageLoadListener {
    /**
     * Trigger loading of the next page in the list.
     */
    void loadNextPage();
}
