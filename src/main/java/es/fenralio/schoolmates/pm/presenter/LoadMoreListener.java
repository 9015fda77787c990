/*
 * Handles clicks on the search list's footer by requesting the next page of members for one fixed
 * query. The page number comes from the presenter's current pageInfo at click time, not when the
 * listener was built. While the loader's loading flag is set, clicks start nothing.
 */
package es.fenralio.schoolmates.pm.presenter;

import android.app.Activity;
import android.view.View;

import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.loader.ProfileLoader;
import es.fenralio.schoolmates.pm.loader.ProfileResponseListener;

final class LoadMoreListener implements View.OnClickListener {
    final MemberSearchPresenter presenter;
    final String query;

    LoadMoreListener(MemberSearchPresenter presenter, String query) {
        this.presenter = presenter;
        this.query = query;
    }

    @Override
    public void onClick(View v) {
        ProfileLoader loader = presenter.model;
        Activity activity = presenter.activity;
        Long page = presenter.pageInfo.page;
        // load the next page unless a request is already running
        if (!loader.loading && page != null) {
            // The flag is set before the request starts, so a quick second click finds it set and
            // sends no duplicate request for the same page.
            loader.loading = true;
            if (loader.listener != null) {
                loader.listener.onPageLoadStarted();
            }
            HttpRequestTask task = new HttpRequestTask(activity, false, null);
            task.listener = new ProfileResponseListener(loader, page);
            // The arguments are sent in this order: the query, the page read above, then the
            // literal 10.
            task.start(new RpcRequest("page_search_friends").addToArgs(query).addToArgs(page)
                    .addToArgs(10));
        }
    }
}
