package es.fenralio.schoolmates.main.profile;

/**
 * loadMore asks for the next page, and retry repeats a load that failed.
 */
public interface PagingCallback {
    void loadMore();

    void retry();
}
