/*
 * Fetches feed posts from the server in the background, stores them in FeedMessageCache under the
 * "NEW" tab, and reports the outcome to the owning PostListFragment on the UI thread. Start it
 * with executeTask. doInBackground calls grabFeed, which builds either an offset_feed or a
 * page_feeds request, saves each returned item's JSON, and decides whether the cached tab must
 * first be cleared or trimmed. grabFeed leaves its findings in fields (feedId, hasSamePost,
 * pendingMore, sessionInvalid), and onPostExecute reads them after parsing the same response
 * again. onPostExecute then updates the fragment's loading flags, removes the task from
 * fragment.feedTasks, and logs out when the session was reported invalid.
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
import es.fenralio.schoolmates.main.post.PostTypeInfo;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RpcRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedGrabTask extends AsyncTask<Void, Void, HttpResponse> {
    /**
     * Base value that maxLimit is derived from.
     */
    private final int initialLimit = 100;
    /**
     * 100 + 25 = 125. On a swipe-up refresh, once more than 125 "NEW" rows are cached, the cache is
     * trimmed.
     */
    private final int maxLimit = initialLimit + 25;
    private final PostListFragment fragment;
    /**
     * Replaced with a new HttpRequestTask on every grabFeed call.
     */
    HttpRequestTask requestTask;
    private boolean isGrabNew;
    private boolean isSwipeUp;
    private boolean hasLocalPosts;
    private long fromFeedId;
    private int count;
    private boolean isFirstPage;
    /**
     * Overwritten in the constructor with a name that depends on the fragment's secret flag.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Set to true whenever grabFeed clears or trims the cached NEW rows.
     */
    private boolean resetLowerIndicator = false;
    /**
     * True means the response body is an array whose first element holds the items, as page_feeds
     * returns them. The offset_feed branch sets it to false, so that body is read directly as the
     * item array.
     */
    private boolean isNested = true;
    /**
     * Feed id of the last parsed post that had one. It stays null when no post carries a feed id.
     */
    private Long feedId = null;
    /**
     * Becomes true once any fetched post is already in the NEW cache. After the first match, no
     * further cache lookups are made.
     */
    private boolean hasSamePost = false;
    /**
     * Passed to onFeedLoaded to force load-more after the cache was reset on a first page or
     * trimmed.
     */
    private boolean pendingMore = false;
    /**
     * Computed on the background thread, but logout happens only in onPostExecute on the UI
     * thread.
     */
    private boolean sessionInvalid = false;

    /**
     * count is the item limit. A fromFeedId of -1, or isGrabNew, requests a fresh first page
     * instead of older items.
     */
    FeedGrabTask(PostListFragment fragment, boolean isGrabNew, boolean isSwipeUp, boolean hasLocalPosts, long fromFeedId, int count, boolean isFirstPage) {
        this.fragment = fragment;
        this.isGrabNew = isGrabNew;
        this.isSwipeUp = isSwipeUp;
        this.hasLocalPosts = hasLocalPosts;
        this.fromFeedId = fromFeedId;
        this.count = count;
        this.isFirstPage = isFirstPage;
        // The fragment must not be null, because its secret flag is read here.
        tag = "ListViewTask_" + (fragment.secret ? "SecretFragment" : "SocialFragment");
    }

    /**
     * Same as the full constructor, with isFirstPage set to false.
     */
    FeedGrabTask(PostListFragment fragment, boolean isGrabNew, boolean isSwipeUp, boolean hasLocalPosts, long fromFeedId, int count) {
        this(fragment, isGrabNew, isSwipeUp, hasLocalPosts, fromFeedId, count, false);
    }

    private HttpResponse grabFeed() {
        String postTypeName = PostTypeUtils.postTypeName(fragment.secret);
        RpcRequest rpcRequest = null;
        // Older items are fetched after fromFeedId with the limit as given. The page_feeds path
        // uses its absolute value, so a count of -20 asks page 1 for 20 items.
        if (fromFeedId != -1 && !isGrabNew) {
            // older
            rpcRequest = new RpcRequest("offset_feed", new PostTypeInfo(postTypeName))
                    .addToArgs(fromFeedId)
                    .addToArgs(count);
            isNested = false;
        } else {
            final int limit = Math.abs(count);
            rpcRequest = new RpcRequest("page_feeds", new PostTypeInfo(postTypeName))
                    .addToArgs(1)
                    .addToArgs(limit);
        }
        {
            // fragment.getActivity() is called here on the background thread.
            this.requestTask = new HttpRequestTask(fragment.getActivity(), null);
            HttpResponse res = requestTask.request(fragment.getActivity(), rpcRequest, false);
            // onPostExecute parses the same response again, but passes true as the last argument.
            JSONObject json = HttpRequestTask.parseResponse(fragment.getActivity(), res, false);
            // Evaluated before the success check, so a failed request can still cause a logout
            // later.
            sessionInvalid = HttpRequestTask.isSessionInvalid(res, json, true);
            boolean success = false;
            JSONArray items = null;
            if (json != null && json.optBoolean("result")) {
                success = true;
                items = json.optJSONArray("body");
            }
            // Nothing is cached and no progress is published unless the result flag is true and
            // the body is an array.
            if (success && items != null) {
                // cache saving
                List<String> cacheFeeds = new ArrayList<String>();
                Gson gson = new Gson();
                JSONArray item_list = items;
                if (isNested) {
                    // If body[0] is not an array, item_list is null and nothing is added. The
                    // clear/trim logic and the save below still run, with an empty list.
                    item_list = item_list.optJSONArray(0);
                }
                if (item_list != null) {
                    int size = item_list.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            JSONObject obj = item_list.optJSONObject(i);
                            String itemJson = obj.toString();
                            // An item whose parse throws JsonSyntaxException is skipped and not cached.
                            Post post = gson.fromJson(itemJson, Post.class);
                            if (post != null) {
                                // A later post's feed id overwrites an earlier one, so feedId ends
                                // as the last one seen.
                                if (post.feed_id != null) {
                                    feedId = post.feed_id;
                                }
                                if (!hasSamePost) {
                                    // The match uses the secret flag, post id, the NEW tab and the
                                    // create time.
                                    boolean existed = FeedMessageCache.hasFeed(fragment.secret, post.id, "NEW", post.create_time);
                                    if (existed) {
                                        hasSamePost = true;
                                    }
                                }
                            }
                            // The item's JSON is cached even when Gson returns null, as long as
                            // parsing did not throw.
                            cacheFeeds.add(itemJson);
                        } catch (JsonSyntaxException e) {
                            AppUtils.noOp();
                        }
                    }
                }
                new StringBuilder("hasSamePostInDatabase: ").append(hasSamePost).append(" number of feed grabbed: ").append(cacheFeeds.size());
                if (isGrabNew) {
                    boolean reset = false;
                    // Example: a new grab that fetches 100 items, none already cached, deletes all
                    // NEW rows and then saves the 100. If even one item matched, the existing rows
                    // are kept and the new ones are added. An empty result clears the cache only
                    // when this is the first page.
                    if (isFirstPage || (!hasSamePost && !cacheFeeds.isEmpty())) {
                        FeedMessageCache.deleteFeedsByTab(fragment.secret, "NEW");
                        reset = true;
                        // force enable load more
                        if (isFirstPage) {
                            pendingMore = true;
                        }
                    } else {
                        if (isSwipeUp) {
                            // Only on a swipe-up refresh: with more than 125 cached rows, for example
                            // 130, the cache is trimmed and more loading is forced.
                            boolean reachMax = FeedMessageCache.countFeedsByTab(fragment.secret, "NEW") > maxLimit;
                            if (reachMax) {
                                // trim
                                FeedMessageCache.trimFeeds(fragment.secret);
                                reset = true;
                                pendingMore = true;
                            }
                        }
                    }
                    if (reset) {
                        resetLowerIndicator = true;
                    }
                }
                // Runs after any delete or trim, so the freshly fetched rows are never removed by
                // them. Older-item fetches save here too.
                FeedMessageCache.saveFeedsByTab(fragment.secret, cacheFeeds, "NEW");
                // Triggers onProgressUpdate, which refreshes the adapter on the UI thread before
                // onPostExecute runs.
                publishProgress();
            }
            // The raw response is returned even on failure; onPostExecute parses it for its own
            // checks.
            return res;
        }
    }

    @Override
    protected HttpResponse doInBackground(Void... params) {
        return grabFeed();
    }

    @Override
    protected void onPostExecute(HttpResponse res) {
        super.onPostExecute(res);
        if (fragment == null) {
            return;
        }
        JSONObject json = HttpRequestTask.parseResponse(fragment.getActivity(), res, true);
        boolean success = false;
        boolean nomore = false;
        if (json != null && json.optBoolean("result")) {
            success = true;
            JSONArray items = json.optJSONArray("body");
            if (isNested && items != null) {
                items = items.optJSONArray(0);
            }
            // Example: a page_feeds body of [[]] has an empty first element, so nomore is true.
            nomore = items == null || items.length() <= 0;
        }
        // UI updates are skipped when the fragment has no activity, but the task is still removed
        // from feedTasks below.
        if (fragment.getActivity() != null) {
            if (isGrabNew) {
                fragment.markGrabTime();
            }
            fragment.onFeedLoaded(isGrabNew, isSwipeUp, hasLocalPosts, nomore, success, feedId, hasSamePost, pendingMore);
            fragment.swipeRefresh.setRefreshing(false);
            if (isGrabNew) {
                // Only the flag that matches this request's kind is cleared.
                fragment.loadingFlag = false;
            } else {
                fragment.loadingMore = false;
            }
            if (!fragment.firstDone) {
                // On a failed first load the adapter is refreshed here, because grabFeed publishes
                // progress only after a successful save.
                if (!success) {
                    fragment.refreshAdapter();
                }
                fragment.firstDone = true;
            }
            if (isGrabNew) {
                // scroll to top after grabbing new posts
                fragment.scrollToTopAndHide();
            }
        }
        fragment.feedTasks.remove(this);
        if (sessionInvalid) {
            AppUtils.logout(fragment.getActivity(), true);
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (fragment == null) {
            return;
        }
        // Runs on the UI thread after grabFeed's publishProgress.
        fragment.refreshAdapter();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask() {
        // From Honeycomb on, the thread pool executor lets feed tasks run in parallel instead of
        // one after another on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            execute();
        }
    }
}
