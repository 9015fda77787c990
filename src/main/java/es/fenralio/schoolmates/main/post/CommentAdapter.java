/*
 * Feeds a ListView with one post followed by its comments. The items list holds the Post at index
 * 0, then an optional HOT block and a LATEST block, each led by a SectionMarker row. Loading runs
 * through loadMoreButton: its click listener requests hot comments until they are loaded, then the
 * first page of latest comments, then further pages from the last id seen, and the scroll listener
 * clicks it once the list end is visible. State shared by these requests lives in the CommentState
 * held as the button's tag, so that tag must be set before the constructor runs, because the
 * constructor clicks the button at once. Response handlers wait on the loading flag, edit items,
 * then call notifyKeepingScroll; the LATEST header's sort button flips the order and reloads that
 * block, and loadGeneration lets older replies recognise themselves as stale.
 */
package es.fenralio.schoolmates.main.post;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.CommentOrderPrefs;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.CommentClickListener;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are plain Objects because the list mixes the Post, Comment rows and SectionMarker headers;
 * getItemViewType maps them to 0, 1 and 2.
 */
public final class CommentAdapter extends ArrayAdapter<Object> {
    private final String logTag;
    private final PostPlusCommentActivity activity;
    /**
     * Number of comments requested per page, and the reply size below which a first page is taken
     * as the last one.
     */
    private final int pageSize;
    private AudioPlayer audioPlayer;
    /**
     * The list this adapter fills; notifyKeepingScroll reads and restores its scroll position, and
     * the constructor installs the scroll listener on it.
     */
    private final ListView listView;
    private final AbsListView.OnScrollListener scrollListener;
    /**
     * Serves two roles: its tag holds the shared CommentState, and its clickable flag guards
     * against overlapping loads, since a click disables it and the response handlers enable it
     * again.
     */
    final TextView loadMoreButton;
    private LoadCallback loadListener;
    private final VideoManager videoManager;
    /**
     * Told true when a touch scroll starts and false when scrolling stops; may be null, which the
     * listener checks.
     */
    private final ToggleCallback scrollController;
    /**
     * Set by the first loadPageComments reply so loadListener is notified once.
     */
    private boolean initialLoadDone;

    /**
     * getView binds this field for the post row, not the entry stored in items.
     */
    Post post;
    /**
     * Display order of the rows: index 0 is the post, later entries are Comment objects and
     * SectionMarker headers.
     */
    final ArrayList items;
    /**
     * True while a response handler is changing items; the other handlers poll it before making
     * their own changes.
     */
    boolean loading;
    /** Set while a hot-comments request is pending. */
    private boolean hotLoading;
    /** Bumped when the sort order changes, so load-more responses for the old order are ignored. */
    private int loadGeneration;

    /**
     * Starts the hot and latest loads; invoked by taps, by the scroll listener and once from the
     * constructor.
     */
    private final View.OnClickListener loadMoreClickListener;

    /**
     * Three row kinds: post, comment and section header.
     */
    private final int viewTypeCount;
    /**
     * These values match what getItemViewType returns for each row kind.
     */
    private final int typePost = 0;
    private final int typeComment = 1;
    private final int typeSubTitle = 2;

    /**
     * Passed on to PostTypeUtils.bindPost for the actions on the post row.
     */
    private final PostActionCallbacks postListener;

    /**
     * Header kinds; the values are only compared through SectionMarker.isSection.
     */
    static final class SectionType {
        public static final int HOT = 1;
        public static final int LATEST = 2;
        protected SectionType() {}
    }

    // Header row placed in front of the hot or latest comments
    final class SectionMarker {
        private final int type;
        SectionMarker(int type) {
            this.type = type;
        }
        /**
         * True when this header belongs to the given SectionType value.
         */
        public final boolean isSection(int type) {
            return this.type == type;
        }
    }

    /**
     * Wires the listeners, seeds items with the post and clicks loadMoreButton, which sends the
     * hot request and the first page request. The button's tag must already hold a CommentState
     * because that click casts and reads it.
     */
    public CommentAdapter(PostPlusCommentActivity activity, AudioPlayer audioPlayer, ListView listView, TextView loadMoreButton, Post post, PostActionCallbacks postListener, LoadCallback loadListener, VideoManager videoManager, ToggleCallback scrollController) {
        // getView inflates its own layouts, so no row resource is handed to ArrayAdapter.
        super(activity, -1);
        logTag = getClass().getSimpleName();
        pageSize = 10;
        loading = false;
        viewTypeCount = 3;

        // Reports touch scrolling to scrollController and triggers load-more when the end of the
        // list comes into view.
        this.scrollListener = new AbsListView.OnScrollListener() {
            public final void onScrollStateChanged(AbsListView view, int scrollState) {
                if(CommentAdapter.this.scrollController != null) {
                    // A fling leaves the toggle unchanged.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
                        CommentAdapter.this.scrollController.onToggle(true);
                    else if (scrollState == SCROLL_STATE_IDLE)
                        CommentAdapter.this.scrollController.onToggle(false);
                }
            }

            // Example: first visible 5, 6 visible, 11 total gives 11 >= 11, so the button is
            // clicked; that click makes it unclickable, so later callbacks do nothing until a
            // reply enables it again. An empty list (total 0) never triggers a load.
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0 && CommentAdapter.this.loadMoreButton != null && CommentAdapter.this.loadMoreButton.isClickable())
                    CommentAdapter.this.loadMoreButton.performClick();
            }
        };

        this.initialLoadDone = false;
        this.items = new ArrayList();
        this.loadMoreClickListener = new View.OnClickListener() {
            public final void onClick(View v) {
                // Disabled first so the scroll listener and further taps cannot start a second
                // load while this one is pending.
                CommentAdapter.this.loadMoreButton.setClickable(false);
                CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.loading));
                // All paging flags live in this tag object, shared with the response handlers and
                // the sort button.
                final CommentState state = (CommentState)CommentAdapter.this.loadMoreButton.getTag();
                // Hot comments are requested only until one successful response sets hotLoaded, so
                // later load-more clicks skip this request.
                if(!state.hotLoaded && !CommentAdapter.this.hotLoading) {
                    HttpRequestTask hotTask = new HttpRequestTask(CommentAdapter.this.getContext(), false, null);
                    hotTask.listener = new ResponseListener() {
                        public final void onResponse(HttpResponse resp, JSONObject json) {
                            CommentAdapter.this.hotLoading = false;
                            // On a failed reply hotLoaded stays false and hotLoading is cleared,
                            // so the next load-more click sends the hot request again.
                            if(resp != null && json != null && json.optBoolean("result")) {
                                JSONArray array = json.optJSONArray("body");
                                // hotLoaded is set whenever result is true, even when body is
                                // missing, so such a reply also ends hot requests.
                                if (array != null) {
                                    com.google.gson.Gson gson = new com.google.gson.Gson();

                                    // wait until no other response is being applied to the list
                                    while(CommentAdapter.this.loading) {
                                        try {
                                            Thread.sleep(50);
                                        } catch (InterruptedException e) {
                                            AppUtils.noOp();
                                        }
                                    }

                                    // Claims the list so other handlers keep waiting until this
                                    // insertion is done.
                                    CommentAdapter.this.loading = true;
                                    List tmpItems = new ArrayList();

                                    for(int idx = 0; idx < array.length(); ++idx) {
                                        JSONObject singleItem = array.optJSONObject(idx);
                                        if(singleItem != null) {
                                            try {
                                                // Entries that fail to parse are skipped and add
                                                // nothing.
                                                Comment comment = gson.fromJson(singleItem.toString(), Comment.class);

                                                // Rows without create_time are dropped; getView
                                                // formats create_time without checking it for null.
                                                if(comment.create_time != null)
                                                    tmpItems.add(comment);
                                            } catch (com.google.gson.JsonSyntaxException e) {
                                            }
                                        }
                                    }

                                    // An empty hot list adds neither rows nor a header.
                                    if(!tmpItems.isEmpty()) {
                                        // The block goes right after the post. Example: [post,
                                        // LATEST, c1] with hot h1, h2 becomes [post, h1, h2,
                                        // LATEST, c1], and the next line makes it [post, HOT, h1,
                                        // h2, LATEST, c1].
                                        CommentAdapter.this.items.addAll(1, tmpItems);
                                        CommentAdapter.this.items.add(1, new SectionMarker(SectionType.HOT));
                                    }

                                    CommentAdapter.this.notifyKeepingScroll();
                                    CommentAdapter.this.loading = false;
                                }

                                ((CommentState)CommentAdapter.this.loadMoreButton.getTag()).hotLoaded = true;
                            }
                        }
                    };
                    // The hot request carries the post id as its only argument.
                    RpcRequest addParaRq = (new RpcRequest("get_hot_comments")).addToArgs(Long.valueOf(CommentAdapter.this.activity.postId.longValue()));
                    // Set before the request starts so a click during the wait does not send a
                    // second hot request.
                    CommentAdapter.this.hotLoading = true;
                    hotTask.start(addParaRq);
                }

                // No latest block yet means the first page is fetched. After that, paging
                // continues from state.lastCommentId.
                if(!state.latestLoaded)
                    CommentAdapter.this.loadPageComments(false, null);
                else
                    CommentAdapter.this.loadOffsetComments();

            }
        };

        this.activity = activity;
        this.audioPlayer = audioPlayer;
        this.listView = listView;
        this.post = post;
        this.postListener = postListener;
        this.loadListener = loadListener;
        this.videoManager = videoManager;
        // The post is added first so the hot and latest blocks can be placed after index 0.
        this.items.add(post);
        this.scrollController = scrollController;
        this.loadMoreButton = loadMoreButton;
        this.loadMoreButton.setClickable(true);
        this.loadMoreButton.setOnClickListener(this.loadMoreClickListener);
        this.listView.setOnScrollListener(this.scrollListener);
        // Starts the first load at once, relying on the clickable flag set just above.
        this.loadMoreButton.performClick();
    }

    /**
     * Requests the first page of top-level comments in the current order. With reloadView true
     * (sort change) the LATEST block is replaced and toggleBtn, the sort button, is made clickable
     * again afterwards; with false the page becomes a new LATEST block at the end. The first reply
     * of either kind notifies loadListener.
     */
    final void loadPageComments(final boolean reloadView, final View toggleBtn) {
        // Captured now and compared in the reply to detect a sort change made while the request
        // was pending.
        final int generation = this.loadGeneration;
        final HttpRequestTask task = new HttpRequestTask(getContext(), false, null);
        task.listener = new ResponseListener() {
            public final void onResponse(HttpResponse resp, JSONObject json) {
                // A plain page of the order before a sort change is dropped; the reload refetches.
                if(!reloadView && generation != CommentAdapter.this.loadGeneration)
                    return;
                // bLatestId: the known newest comment was found in the reply; bCanLoadMore: a
                // comments array was parsed, which decides between retry and a normal button;
                // sectionCleared: the first-page branch below already removed the block.
                boolean bLatestId = false;
                boolean bCanLoadMore = false;
                boolean sectionCleared = false;
                // The block is cleared before the result is checked, so a failed reload still
                // leaves no rows in the old order.
                if(reloadView) {
                    // drop the latest section and everything after it
                    Integer idx = null;

                    int i;
                    for(i = 0; i < CommentAdapter.this.items.size(); ++i) {
                        Object o = CommentAdapter.this.items.get(i);
                        if(o instanceof SectionMarker && ((SectionMarker)o).isSection(SectionType.LATEST)) {
                            idx = Integer.valueOf(i);
                            break;
                        }
                    }

                    if(idx != null) {
                        // Removal runs from the end so earlier indexes stay valid while rows are
                        // removed.
                        for(i = CommentAdapter.this.items.size() - 1; i >= idx.intValue(); --i) {
                            CommentAdapter.this.items.remove(i);
                        }
                    }
                }

                // Success needs a non-null reply whose JSON has result true.
                if(resp != null && json != null && json.optBoolean("result")) {
                    JSONArray arrJson = json.optJSONArray("body");
                    if(arrJson != null) {
                        // The comments array is the first element of body, unlike offset_comment,
                        // whose body is the array itself.
                        JSONArray array = arrJson.optJSONArray(0);
                        if(array != null) {
                            com.google.gson.Gson gson = new com.google.gson.Gson();

                            while(CommentAdapter.this.loading) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    AppUtils.noOp();
                                }
                            }

                            CommentAdapter.this.loading = true;
                            final CommentState state = (CommentState)CommentAdapter.this.loadMoreButton.getTag();
                            Integer index;
                            int i;
                            // A latest block already exists. Only rows that come before the
                            // comment whose id equals newestCommentId are kept, and they are placed
                            // right after the LATEST marker.
                            if(state.latestLoaded) {
                                Long firstId = null ;
                                List newComments = new ArrayList();

                                // Example: newestCommentId 50 and reply ids 53, 52, 51, 50, 49
                                // give firstId 53 and newComments 53, 52, 51; the loop stops at
                                // 50, so 49 is not read.
                                for(i = 0; i < array.length(); ++i) {
                                    JSONObject elem = array.optJSONObject(i);
                                    if (elem != null) {
                                        try {
                                            Comment comment = gson.fromJson(elem.toString(), Comment.class);
                                            // firstId is the first non-null id in the reply, even
                                            // if that row is dropped below for lacking
                                            // create_time.
                                            if(firstId == null && comment.id != null)
                                                firstId = comment.id;

                                            // stop once the newest comment already shown is reached
                                            if(comment.id != null && state.newestCommentId == comment.id.longValue()) {
                                                bLatestId = true;
                                                break;
                                            }

                                            if(comment.create_time != null)
                                                newComments.add(comment);
                                        } catch (com.google.gson.JsonSyntaxException e) {
                                        }
                                    }
                                }

                                if(!newComments.isEmpty()) {
                                    index = null;

                                    for(i = 0; i < CommentAdapter.this.items.size(); ++i) {
                                        Object obj = CommentAdapter.this.items.get(i);
                                        if(obj instanceof SectionMarker && ((SectionMarker) obj).isSection(SectionType.LATEST)) {
                                            // The insertion point is the row after the LATEST
                                            // header, so newer rows go above the ones already
                                            // shown.
                                            index = Integer.valueOf(i + 1);
                                            break;
                                        }
                                    }

                                    if(index != null) {
                                        // Rows are inserted only when the known newestCommentId comment
                                        // was found. newestCommentId then moves to the first id of this
                                        // response.
                                        if(bLatestId) {
                                            CommentAdapter.this.items.addAll(index.intValue(), newComments);
                                            state.newestCommentId = firstId;
                                        }

                                        // array.length() counts every entry of the reply,
                                        // including ones skipped above, so a reply of 10 entries
                                        // keeps load-more active even if some were dropped.
                                        if(array.length() < CommentAdapter.this.pageSize) {
                                            CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.no_more));
                                            CommentAdapter.this.loadMoreButton.setClickable(false);
                                        } else {
                                            CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.load_more));
                                            CommentAdapter.this.loadMoreButton.setClickable(true);
                                        }
                                    } else {
                                        // latestLoaded is set but no LATEST header is in items, so
                                        // the button offers a retry.
                                        CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.retry));
                                        CommentAdapter.this.loadMoreButton.setClickable(true);
                                    }
                                } else {
                                    // Nothing newer than the shown block: the button leaves "loading".
                                    CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.load_more));
                                    CommentAdapter.this.loadMoreButton.setClickable(true);
                                }
                            } else {
                                // On a reload the earlier clearing is repeated here and
                                // sectionCleared is set, so the final cleanup below does not
                                // remove the block built next.
                                if(reloadView) {
                                    Integer latestIndex = null;

                                    int i1;
                                    for(i1 = 0; i1 < CommentAdapter.this.items.size(); ++i1) {
                                        Object o = CommentAdapter.this.items.get(i1);
                                        if(o instanceof SectionMarker && ((SectionMarker)o).isSection(SectionType.LATEST)) {
                                            latestIndex = Integer.valueOf(i1);
                                            break;
                                        }
                                    }

                                    if(latestIndex != null) {
                                        for(i1 = CommentAdapter.this.items.size() - 1; i1 >= latestIndex.intValue(); --i1) {
                                            CommentAdapter.this.items.remove(i1);
                                        }
                                    }

                                    sectionCleared = true;
                                }

                                Long firstId = null;
                                Long end = null;
                                List pageComments = new ArrayList();

                                for(i = 0; i < array.length(); ++i) {
                                    JSONObject element = array.optJSONObject(i);
                                    if(element != null) {
                                        try {
                                            Comment comment = gson.fromJson(element.toString(), Comment.class);
                                            if (comment.create_time != null)
                                                pageComments.add(comment);

                                            // newestCommentId and lastCommentId become the first and last
                                            // non-null ids in response order. loadOffsetComments
                                            // pages on from lastCommentId.
                                            if(comment.id != null) {
                                                if (firstId == null) {
                                                    firstId = comment.id;
                                                }
                                                end = comment.id;
                                            }
                                        } catch (com.google.gson.JsonSyntaxException e) {
                                        }
                                    }
                                }

                                // Example: kept ids 90 down to 81 set newestCommentId 90 and
                                // lastCommentId 81. When no row is kept, latestLoaded stays false
                                // and the next click asks for the first page again.
                                if(!pageComments.isEmpty()) {
                                    // Header and rows are appended at the end, after any HOT
                                    // block.
                                    CommentAdapter.this.items.add(new SectionMarker(SectionType.LATEST));
                                    CommentAdapter.this.items.addAll(pageComments);
                                    state.latestLoaded = true;
                                    if(firstId != null && end != null) {
                                        state.newestCommentId = firstId;
                                        state.lastCommentId = end;
                                    }
                                }

                                // Example: 7 entries is below pageSize 10, so the button shows
                                // no_more and stops accepting clicks, which also stops
                                // scroll-triggered loads.
                                if(array.length() < CommentAdapter.this.pageSize) {
                                    CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.no_more));
                                    CommentAdapter.this.loadMoreButton.setClickable(false);
                                } else {
                                    CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.load_more));
                                    CommentAdapter.this.loadMoreButton.setClickable(true);
                                }
                            }

                            // Redraws while keeping the first visible row in place, then releases
                            // loading for any waiting handler.
                            CommentAdapter.this.notifyKeepingScroll();
                            CommentAdapter.this.loading = false;
                            bCanLoadMore = true;
                        }
                    }
                }

                // Makes the sort button clickable again whatever the outcome.
                if(toggleBtn != null)
                    toggleBtn.setClickable(true);

                // Reached when a reload did not go through the first-page branch, for example
                // after a failed reply; the block is removed again and the list redrawn.
                if(reloadView && !sectionCleared) {
                    Integer index1 = null;

                    int i1;
                    for(i1 = 0; i1 < CommentAdapter.this.items.size(); ++i1) {
                        Object o = CommentAdapter.this.items.get(i1);
                        if(o instanceof SectionMarker && ((SectionMarker)o).isSection(SectionType.LATEST)) {
                            index1 = Integer.valueOf(i1);
                            break;
                        }
                    }

                    if(index1 != null) {
                        for(i1 = CommentAdapter.this.items.size() - 1; i1 >= index1.intValue(); --i1) {
                            CommentAdapter.this.items.remove(i1);
                        }
                    }

                    CommentAdapter.this.notifyKeepingScroll();
                }

                // Any reply that did not yield a comments array, including null or failed ones,
                // leaves the button on retry.
                if(!bCanLoadMore) {
                    CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.retry));
                    CommentAdapter.this.loadMoreButton.setClickable(true);
                }

                // Runs once for the adapter's lifetime, after the first page reply of any outcome;
                // a reply dropped by the generation check does not count.
                if(!CommentAdapter.this.initialLoadDone) {
                    CommentAdapter.this.initialLoadDone = true;
                    if(CommentAdapter.this.loadListener != null)
                        CommentAdapter.this.loadListener.onLoaded();

                }

            }
        };
        // The reverseOrder flag of the shared state selects the reverse order. The sort button flips it
        // before reloading.
        boolean order = ((CommentState)this.loadMoreButton.getTag()).reverseOrder;
        // page_comments arguments: post id, page number 1 and pageSize; the params carry the order
        // and the top-level filter.
        CommentQueryParams paras = (new CommentQueryParams()).setReverse(order).setIsTopLevelComment(true);
        RpcRequest req = (new RpcRequest("page_comments", paras)).addToArgs(Long.valueOf(this.activity.postId.longValue())).addToArgs(Integer.valueOf(1)).addToArgs(Integer.valueOf(this.pageSize));
        task.start(req);
    }

    /**
     * Fetches the next pageSize top-level comments after state.lastCommentId and appends them at the end
     * of the list.
     */
    final void loadOffsetComments() {
        // Used to drop the reply if the sort order changes meanwhile; unlike loadPageComments, no
        // case is exempt.
        final int generation = this.loadGeneration;
        final HttpRequestTask task = new HttpRequestTask(this.getContext(),  false, null);
        task.listener = new ResponseListener() {
            public final void onResponse(HttpResponse resp, JSONObject json) {
                boolean bSuccess = false;
                // A stale reply returns before touching the button, leaving it to the reload
                // started by the sort button.
                if(generation != CommentAdapter.this.loadGeneration)
                    return;

                if(resp != null && json != null && json.optBoolean("result")) {
                    // body is the flat comments array here.
                    JSONArray array = json.optJSONArray("body");
                    if(array != null) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        while(CommentAdapter.this.loading) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                AppUtils.noOp();
                            }
                        }

                        // Claims the list so other handlers wait until this page is appended.
                        CommentAdapter.this.loading = true;
                        List tmpItems = new ArrayList();
                        // Tracks the last non-null id in reply order, whether or not that row is
                        // kept. Example: ids 40, 39, 38 with 38 lacking create_time keep two rows
                        // and still move lastCommentId to 38.
                        Long newEndTime = null;
                        int idx = 0;

                        Long endTime;
                        while(true) {
                            if(idx >= array.length()) {
                                endTime = newEndTime;
                                break;
                            }

                            JSONObject singleItem = array.optJSONObject(idx);
                            if(singleItem != null) {
                                try {
                                    Comment comment = gson.fromJson(singleItem.toString(), Comment.class);
                                    if (comment.create_time != null) {
                                        tmpItems.add(comment);
                                    }

                                    if (comment.id != null) {
                                        newEndTime = comment.id;
                                    }
                                } catch (com.google.gson.JsonSyntaxException e) {
                                }
                            }
                            ++idx;
                        }

                        // With no ids at all, lastCommentId is left unchanged and paging stops. It also
                        // stops when ids were seen but no row was kept.
                        if(endTime != null) {
                            if(!tmpItems.isEmpty()) {
                                CommentAdapter.this.items.addAll(tmpItems);
                                ((CommentState)CommentAdapter.this.loadMoreButton.getTag()).lastCommentId = endTime;
                            }

                            // A page shorter than pageSize still leaves load-more active; paging
                            // ends only when a reply adds no rows, which takes one more request.
                            if(!tmpItems.isEmpty()) {
                                CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.load_more));
                                CommentAdapter.this.loadMoreButton.setClickable(true);
                            } else {
                                CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.no_more));
                                CommentAdapter.this.loadMoreButton.setClickable(false);
                            }
                        } else {
                            CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.no_more));
                            CommentAdapter.this.loadMoreButton.setClickable(false);
                        }

                        CommentAdapter.this.notifyKeepingScroll();
                        CommentAdapter.this.loading = false;
                        bSuccess = true;
                    }
                }

                // Null, failed or bodiless replies leave the button on retry, which calls
                // loadOffsetComments again with the same lastCommentId because latestLoaded is
                // still true.
                if(!bSuccess) {
                    CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.retry));
                    CommentAdapter.this.loadMoreButton.setClickable(true);
                }
            }
        };

        CommentState state = (CommentState)this.loadMoreButton.getTag();
        Long endTime = state.lastCommentId;
        // The count is signed by the sort flag: +10 in reverse order, -10 otherwise.
        int len = state.reverseOrder? this.pageSize : -this.pageSize;
        CommentQuery paras = (new CommentQuery()).setIsTopLevelComment(true);
        // offset_comment arguments: post id, the id to continue from, and the signed count.
        RpcRequest req = (new RpcRequest("offset_comment", paras)).addToArgs(Long.valueOf(this.activity.postId.longValue())).addToArgs(endTime).addToArgs(Integer.valueOf(len));
        task.start(req);
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Post gives 0, Comment 1, SectionMarker 2; ListView recycles views only among rows of the
     * same type.
     */
    public final int getItemViewType(int position) {
        Object item = this.items.get(position);
        int type = 0;
        if(!(item instanceof Post)) {
            if(item instanceof Comment)
                type = 1;
            else if(item instanceof SectionMarker)
                type = 2;
        }

        return type;
    }

    public final int getViewTypeCount() {
        return this.viewTypeCount;
    }

    /**
     * Builds one of three row kinds. Each branch checks the recycled view's tag type and inflates
     * a new view when it does not match, so a view carrying another kind of holder is replaced
     * rather than rebound.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        Object item = this.items.get(position);
        if(item instanceof Post) {
            PostViewHolder holder;
            if(convertView != null && convertView.getTag() != null && convertView.getTag() instanceof PostViewHolder) {
                holder = (PostViewHolder)convertView.getTag();
            } else {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_news_feed_view, parent, false);
                // Video control comes from the activity, or is null when there is no activity.
                holder = PostViewHolder.bind(convertView, null, null, this.activity != null ? this.activity.videoController : null);
                convertView.setTag(holder);
            }

            // The post's type decides whether it is shown as anonymous.
            PostTypeUtils.bindPost(this.activity, holder, Boolean.valueOf(PostTypeUtils.isAnonymous(this.post.post_type)), this.post, this.postListener, this.audioPlayer);
            if(this.videoManager != null)
                this.videoManager.attachToPost(holder);
        } else if(item instanceof Comment) {

            Comment comment;
            String imgUrl;
            String timeText;
            CommentClickListener click;
            View.OnClickListener replyClick;

            if(convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof CommentViewHolder)) {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_comment_message_holderv2, parent, false);
                convertView.setTag(new CommentViewHolder(convertView, this.videoManager));
            }

            CommentViewHolder holder = (CommentViewHolder) convertView.getTag();
            comment = (Comment) item;

            // Every field is set on each call because a recycled holder may still show an earlier
            // comment.
            holder.likeCountView.setText(""+AppUtils.formatCount(comment.like_count));
            if(comment.is_like != null && comment.is_like)
                holder.likeIconView.setImageResource(R.drawable.ic_liked);
            else
                holder.likeIconView.setImageResource(R.drawable.ic_not_like);
            // A new listener per bind ties the like button to this comment and its count and icon
            // views.
            holder.likeButton.setOnClickListener(new LikeClickListener(this.getContext(), comment, holder.likeCountView, holder.likeIconView));

            NameBinder.bindCommentName(this.getContext(), comment, holder.authorNameView, holder.avatarView);
            // Fallback avatar: the secret one unless comment_type is present and not anonymous.
            int noAvatarResId1 = R.drawable.ic_avatar_secret;
            if(comment.comment_type != null && !PostTypeUtils.isAnonymous(comment.comment_type))
                noAvatarResId1 = R.drawable.ic_avatar_social;

            if(comment.avatar_host != null && comment.avatar_url != null) {
                imgUrl = ImageUtils.buildHttpUrl(comment.avatar_host, comment.avatar_url);
                ImageUtils.displayAvatar(imgUrl, holder.avatarView, true, noAvatarResId1);
            } else {
                ImageUtils.displayAvatar("", holder.avatarView, true, noAvatarResId1);
            }

            // create_time is taken as seconds and multiplied into milliseconds for Date; it is
            // non-null here because each path that adds comments to items skips those without it.
            timeText = DateFormats.dateTimeFormat.format(new Date(comment.create_time.longValue() * 1000L));
            holder.commentTimeView.setText(timeText);

            TextParseResult result = NameBinder.bindText(this.activity, holder.messageView, comment.text, true);
            // Preview state is reset first for recycled holders; YouTube info takes precedence,
            // and a link preview is loaded only when a URL was found and link previews are enabled
            // in SettingActivity.
            holder.resetPreview();
            if(result.hasYouTube()) {
                YouTubeBinder.bindCommentYoutube(this.activity, result.youTubeInfo, holder);
                holder.setPreviewTask(null);
                holder.setPreviewVisible(false);
            } else {
                YouTubeBinder.bindCommentYoutube(this.activity, null, holder);
                if(result.hasMedia() && SettingActivity.linkPreviewEnabled) {
                    new StringBuilder().append("2 - ").append(result.url);
                    LinkPreviewHelper.loadLinkPreview(this.activity, result, holder);
                } else {
                    holder.setPreviewTask(null);
                    holder.setPreviewVisible(false);
                }
            }

            PostTypeUtils.linkifyTags(this.activity, holder.messageView, comment);
            // One listener serves the message text, the reply button, the read-previous line and
            // the sub-comment preview.
            click = new CommentClickListener(this.activity, comment);
            holder.messageView.setOnClickListener(click);
            replyClick = new View.OnClickListener() {
                public final void onClick(View v) {
                    click.replyToComment();
                }
            };
            holder.replyButton.setOnClickListener(replyClick);
            // Reply label followed by the formatted branch count in parentheses.
            holder.replyView.setText(this.activity.getString(R.string.reply) + " (" + AppUtils.formatCount(comment.branch_comment_count) + ")");

            ImageUtils.showPostImages(this.activity, holder.imageContainer, comment.img_list, comment);

            // Audio and video are both set up from media_list, and their visibility is set on
            // every bind.
            boolean hasAudio = PostTypeUtils.setupAudio(this.getContext(), this.audioPlayer, holder.mediaHolder, comment.media_list, null);
            holder.mediaHolder.setVisible(hasAudio);
            boolean hasVideo = PostTypeUtils.setupVideo(holder.videoHolder, comment.media_list, comment.video_thumbnail_list);
            if(hasVideo)
                holder.videoHolder.show();
            else
                holder.videoHolder.hide();

            // A comment with only audio or video gets an empty but visible message view.
            if((hasAudio || hasVideo) && (comment.text == null || comment.text.isEmpty())) {
                holder.messageView.setText("");
                holder.messageView.setVisibility(View.VISIBLE);
            }

            boolean hasSubComment = comment.branch_comment_preview != null && !comment.branch_comment_preview.isEmpty();
            // Example: branch_comment_count 3 gives comment_read_previous_1, " 2 ", then
            // comment_read_previous_2; count 2 gives " 1 " and comment_read_previous_3; a count of
            // 1 or no preview hides the line.
            if(hasSubComment && comment.branch_comment_count != null && comment.branch_comment_count > 1L) {
                StringBuilder sb = (new StringBuilder()).append(this.activity.getString(R.string.comment_read_previous_1)).append(" ").append(comment.branch_comment_count.longValue() - 1L).append(" ");
                if(comment.branch_comment_count > 2L)
                    sb.append(this.activity.getString(R.string.comment_read_previous_2));
                else
                    sb.append(this.activity.getString(R.string.comment_read_previous_3));

                holder.remainView.setText(sb.toString());
                holder.remainView.setOnClickListener(replyClick);
                holder.remainView.setVisibility(View.VISIBLE);
            } else {
                holder.remainView.setOnClickListener(null);
                holder.remainView.setVisibility(View.GONE);
            }
            // The sub-comment area may be absent from the layout, so it is bound only when
            // present.
            if(holder.subHolder.layout != null) {
                if(hasSubComment) {
                    // Only the first preview reply is shown.
                    Comment subComment = comment.branch_comment_preview.get(0);
                    NameBinder.bindNameViews(this.activity, holder.subHolder.nameView, holder.subHolder.avatarView, subComment.uid, subComment.name, subComment.comment_type, subComment.is_post_owner, false);
                    int noAvatarResId2 = R.drawable.ic_avatar_secret;
                    if (subComment.comment_type != null && !PostTypeUtils.isAnonymous(subComment.comment_type))
                        noAvatarResId2 = R.drawable.ic_avatar_social;

                    if (subComment.avatar_host != null && subComment.avatar_url != null) {
                        String subImgUrl = ImageUtils.buildHttpUrl(subComment.avatar_host, subComment.avatar_url);
                        ImageUtils.displayAvatar(subImgUrl, holder.subHolder.avatarView, true, noAvatarResId2);
                    } else {
                        ImageUtils.displayAvatar("", holder.subHolder.avatarView, true, noAvatarResId2);
                    }

                    String subText = subComment.text;
                    NameBinder.bindText(this.activity, holder.subHolder.messageView, subText, false);
                    // An image-only reply shows the comment_image string in brackets instead of
                    // empty text.
                    if ((subText == null || subText.isEmpty()) && subComment.img_list != null && !subComment.img_list.isEmpty()) {
                        holder.subHolder.messageView.setText("[" + this.activity.getString(R.string.comment_image) + "]");
                        holder.subHolder.messageView.setVisibility(View.VISIBLE);
                    }

                    holder.subHolder.layout.setOnClickListener(replyClick);
                    holder.subHolder.layout.setVisibility(View.VISIBLE);
                } else {
                    holder.subHolder.layout.setOnClickListener(null);
                    holder.subHolder.layout.setVisibility(View.GONE);
                }
            }
        } else if(item instanceof SectionMarker) {
            if(convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof SubTitleHolder)) {
                convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_comment_sub_title, parent, false);
                convertView.setTag(new SubTitleHolder(convertView));
            }

            SubTitleHolder holder = (SubTitleHolder)convertView.getTag();
            // The HOT header has no sort control; the LATEST header's button text reflects the
            // current order.
            if(((SectionMarker)item).isSection(SectionType.HOT)) {
                holder.title.setText(this.getContext().getString(R.string.comment_hot_comment));
                holder.sortButton.setVisibility(View.GONE);
            } else {
                holder.title.setText(this.getContext().getString(R.string.comment_latest_comment));
                // The sort listener below holds this state object and changes it directly.
                final CommentState state = (CommentState)this.loadMoreButton.getTag();
                String newText = state.reverseOrder? this.activity.getString(R.string.comment_sort_asc) : this.activity.getString(R.string.comment_sort_desc);
                holder.sortButton.setText(newText);
                holder.sortButton.setVisibility(View.VISIBLE);
                holder.sortButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(final View v) {
                        // When checkNetwork returns false the tap does nothing.
                        if(AppUtils.checkNetwork(CommentAdapter.this.activity)) {
                            if(v != null)
                                v.setClickable(false);

                            // flip the sort order and reload the latest comments from the first page
                            state.latestLoaded = false;
                            // Bumping the generation makes pending page and offset replies for the
                            // old order return early; the reload below passes reloadView true, so
                            // it is not dropped.
                            CommentAdapter.this.loadGeneration++;
                            state.reverseOrder = !state.reverseOrder;
                            CommentOrderPrefs.setReverseComment(CommentAdapter.this.activity, state.reverseOrder);
                            // loadMoreButton stays locked until the reload reply sets its state.
                            CommentAdapter.this.loadMoreButton.setClickable(false);
                            CommentAdapter.this.loadMoreButton.setText(CommentAdapter.this.getContext().getString(R.string.loading));
                            // v is passed so the reply can make the sort button clickable again.
                            CommentAdapter.this.loadPageComments(true, v);
                        }
                    }
                });

            }
        }

        return convertView;
    }

    /**
     * Records the first visible position and its top pixel offset, redraws, then restores both so
     * the view does not jump; with no child views the offset is 0.
     */
    final void notifyKeepingScroll() {
        int firstVisibleIndex = this.listView.getFirstVisiblePosition();
        View topView = this.listView.getChildAt(0);
        int topOffset = topView != null?topView.getTop():0;
        this.notifyDataSetChanged();
        this.listView.setSelectionFromTop(firstVisibleIndex, topOffset);
    }

    private final class SubTitleHolder {
        final TextView title;
        final TextView sortButton;

        /**
         * Looks up the header title and sort button in an inflated sub-title layout.
         */
        SubTitleHolder(View root) {
            this.title = (TextView)root.findViewById(R.id.txtSubTitle);
            this.sortButton = (TextView)root.findViewById(R.id.btnSort);
        }
    }

    /**
     * Applies a like change to the first comment whose id equals flag.commentId, and refreshes
     * only if such a comment is present.
     */
    public final void updateLike(TimedFlag flag) {
        // Items are scanned in order, skipping rows that are not Comment objects.
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            Object o = iterator.next();
            if(o != null && o instanceof Comment) {
                Comment comment = (Comment)o;
                // The flag's likeCount becomes the like count, and its liked value becomes
                // is_like.
                if(comment.id != null && comment.id.equals(flag.commentId)) {
                    comment.like_count = flag.likeCount;
                    comment.is_like = flag.liked;
                    // Only a match triggers a redraw, and the loop then stops, so a later
                    // duplicate id keeps its old values.
                    this.notifyKeepingScroll();
                    break;
                }
            }
        }

    }
}
