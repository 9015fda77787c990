/*
 * Callbacks told when a page fetch starts and when it finishes, with its result.
 */
package es.fenralio.schoolmates.fetch;

public interface FetchListener {

    void onFetchStart ();

    void onFetchFinished (Fetcher.PageInfo pageInfo, boolean cancelled);
}
