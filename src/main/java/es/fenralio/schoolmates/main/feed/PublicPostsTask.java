/*
 * Loads one page of public posts for a named tab in the background, caches them under that tab,
 * and updates the owning PostListFragment's paging state. grabPosts sends page_public_posts with
 * the tab, the page number and a page size of 10, then reads the items from body[0]. Page 1
 * replaces the whole cached tab; a later page replaces only the rows of the posts it fetched. The
 * returned PagePublicResult drives onPostExecute, which advances fragment.page, clears a loading
 * flag, calls onFeedLoaded, removes the task from fragment.pageTasks and logs out on an invalid
 * session.
 */
package es.fenralio.schoolmates.main.feed;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicPostsTask extends AsyncTask<Void, Void, PagePublicResult> {
    private final PostListFragment fragment;
    HttpRequestTask requestTask;

    private String tabName;
    /**
     * A page of 1 is treated as a fresh grab, both in the cache handling and in the result's
     * isGrabNew.
     */
    private long page;
    private boolean isGrabNew;
    private boolean isSwipeUp;
    private boolean hasLocalPosts;
    private String tag = getClass().getSimpleName();
    private boolean sessionInvalid = false;

    PublicPostsTask(PostListFragment fragment, String tabName, long page, boolean isGrabNew, boolean isSwipeUp, boolean hasLocalPosts) {
        this.fragment = fragment;
        this.tabName = tabName;
        this.page = page;
        this.isGrabNew = isGrabNew;
        this.isSwipeUp = isSwipeUp;
        this.hasLocalPosts = hasLocalPosts;
        tag = "TabPostTask_" + tabName + "_" + page;
    }

    private PagePublicResult grabPosts() {
        String postTypeName = PostTypeUtils.postTypeName(fragment.secret);
        RpcRequest rpcRequest = new RpcRequest("page_public_posts",
                new PublicPostParams()
                        .attachPostType(postTypeName)
                        .attachTab(tabName))
                .addToArgs(page)
                .addToArgs(Math.abs(10));
        requestTask = new HttpRequestTask(fragment.getActivity(), null);
        HttpResponse res = requestTask.request(fragment.getActivity(), rpcRequest, false);
        JSONObject json = HttpRequestTask.parseResponse(fragment.getActivity(), res, false);
        // Evaluated before the success check, so even a failed request can trigger logout.
        sessionInvalid = HttpRequestTask.isSessionInvalid(res, json, true);
        boolean success = false;
        JSONArray items = null;
        if (json != null && json.optBoolean("result")) {
            success = true;
            items = json.optJSONArray("body");
        }
        // cache saving
        boolean hasPosts = false;
        List<String> posts = new ArrayList<String>();
        if (success && items != null) {
            if (items.length() > 0) {
                JSONArray subItems = items.optJSONArray(0);
                if (subItems != null) {
                    for (int i = 0; i < subItems.length(); i++) {
                        String itemJson = subItems.optJSONObject(i).toString();
                        posts.add(itemJson);
                    }
                    // hasPosts is true whenever body[0] is an array, even an empty one. Example: a
                    // body of [[]] gives hasPosts true and noPosts true, so on page 1 the cached
                    // tab is deleted and nothing is saved.
                    hasPosts = true;
                }
            }
        }
        boolean noPosts = posts.isEmpty();

        if (fragment != null) {
            // The database is initialised before any cache access in this task.
            FeedMessageCache.initDatabase(fragment.getActivity());
            if (hasPosts) {
                if (page == 1) {
                    // first page replaces the cached tab
                    FeedMessageCache.deleteFeedsByTab(fragment.secret, tabName);
                    FeedMessageCache.saveFeedsByTab(fragment.secret, posts, tabName);
                } else {
                    // later pages replace only the fetched posts
                    if (!noPosts) {
                        // Deleting rows with the fetched ids before saving keeps a re-fetched post
                        // from being cached twice. A post whose parse throws JsonSyntaxException is saved without
                        // that delete.
                        Gson gson = new Gson();
                        ArrayList<Long> postIds = new ArrayList<Long>();
                        for (int i = 0; i < posts.size(); i++) {
                            try {
                                Post post = gson.fromJson(posts.get(i), Post.class);
                                postIds.add(post.id);
                            } catch (JsonSyntaxException e) {
                            }
                        }
                        // Rows are deleted by tab and post id, then the whole fetched list is
                        // saved again.
                        FeedMessageCache.deleteFeedsByTabAndPostIds(fragment.secret, postIds, tabName);
                        FeedMessageCache.saveFeedsByTab(fragment.secret, posts, tabName);
                    }
                }
            }
        }
        // success comes from hasPosts, isNoMore from an empty list, and isGrabNew from the page
        // being 1.
        return new PagePublicResult(hasPosts, noPosts, page == 1);
    }

    @Override
    protected PagePublicResult doInBackground(Void... params) {
        return grabPosts();
    }

    @Override
    protected void onPostExecute(PagePublicResult result) {
        super.onPostExecute(result);
        new StringBuilder("onPostExecute - result = ").append(result.toString());
        if (fragment == null) {
            return;
        }
        if (fragment.getActivity() != null) {
            if (result.isGrabNew) {
                fragment.markGrabTime();
            }
            if (!fragment.firstDone) {
                if (!result.success) {
                    // Example: with 25 cached rows after a failed first load, the page becomes 25
                    // / 10 + 1 = 3.
                    long count = FeedMessageCache.countFeedsByTab(fragment.secret, tabName);
                    fragment.page = count / 10L + 1L;
                    new StringBuilder("onPostExecute - new page = ").append(fragment.page);
                }
                fragment.firstDone = true;
            }
            if (result.success) {
                // After a success, the next request asks for the page after this one.
                fragment.page = page + 1;
                new StringBuilder("onPostExecute - new page = ").append(fragment.page);
            }
            // Public tabs pass no feed id and report no matching post and no forced load-more.
            fragment.onFeedLoaded(isGrabNew, isSwipeUp, hasLocalPosts, result.isNoMore, result.success, null, false, false);
            fragment.swipeRefresh.setRefreshing(false);
            // loadingFlag is cleared only when the page was 1 and the task was a new grab; every
            // other case clears loadingMore.
            if (result.isGrabNew && isGrabNew) {
                fragment.loadingFlag = false;
            } else {
                fragment.loadingMore = false;
            }
            // The list scrolls to the top only after a successful page 1.
            if (result.isGrabNew && result.success) {
                // scroll to top after loading the first page
                fragment.scrollToTopAndHide();
            }
        }
        // The adapter is refreshed even when the fragment has no activity.
        fragment.refreshAdapter();
        if (fragment.pageTasks != null) {
            fragment.pageTasks.remove(this);
        }
        if (sessionInvalid) {
            AppUtils.logout(fragment.getActivity(), true);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        fragment.refreshAdapter();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask() {
        // From Honeycomb on, the thread pool executor lets page tasks run in parallel instead of
        // one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }
}
