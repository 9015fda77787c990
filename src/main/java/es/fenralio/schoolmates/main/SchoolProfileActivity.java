/*
 * Shows a school's profile and its paged post feed. onCreate reads the school id from the extras,
 * finds the views and calls loadSchool. loadSchool fetches the school with get_school_info, fills
 * the header, builds the post list with a load-more footer, then fetches the first page.
 * loadMorePosts appends pages from page_school_posts and uses the footer's clickable flag to keep
 * requests from overlapping. The follow button sends follow or unfollow RPCs, and the
 * ToggleCallback methods record whether the list is being touch-scrolled, as reported by
 * LoadMoreScrollListener.
 */
package es.fenralio.schoolmates.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.school.view.SchoolStudentListActivity;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.views.RecyclerHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolProfileActivity extends GalleryActivity implements ToggleCallback {
    /**
     * Null until a school parses from get_school_info.
     */
    School school;
    private final String tag = this.getClass().getSimpleName();
    /**
     * The next page number to request. It starts at 1 and advances only after a page's body
     * parses.
     */
    int page = 1;
    ListView listView;
    TextView loadMoreView;
    /**
     * Backing list shared with the adapter. Pages are appended to it in place.
     */
    ArrayList<Post> posts;
    private NewsFeedAdapter adapter;

    private ImageButton followButton, studentsButton;
    /**
     * Mirrors the server's follow state. It decides between follow and unfollow on click and
     * changes only through setFollowing.
     */
    private boolean following = false;

    private View overlayView, progressView, retryButton, intermediateLayout;

    @Override
    public void onClick(View view) {
        // Every click goes to GalleryActivity first, then this switch handles this screen's own
        // buttons.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnFollow: {
                // The follow and unfollow branches differ only in RPC name, messages and the state
                // set on success. The state flips only when the server's result is true.
                if (!following) {
                    final long schoolId = school.id;
                    HttpRequestTask task = new HttpRequestTask(this, false, new RequestStartListener() {
                        @Override
                        public void onStart() {
                        }
                    });
                    task.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject result) {
                            if (response != null && result != null) {
                                if (result.optBoolean("result")) {
                                    setFollowing(true);
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.school_follow_success);
                                } else {
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.school_follow_fail);
                                }
                            } else {
                                // When handleErrorResponse returns null, the generic
                                // connection-problem toast is shown instead.
                                if (AppUtils.handleErrorResponse(SchoolProfileActivity.this, response, result) == null) {
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.connection_problem);
                                }
                            }
                        }
                    };
                    task.execute(new RpcRequest("follow_school").addToArgs(schoolId));
                } else {
                    final long schoolId = school.id;
                    HttpRequestTask task = new HttpRequestTask(this, false, new RequestStartListener() {
                        @Override
                        public void onStart() {
                        }
                    });
                    task.listener = new ResponseListener() {
                        @Override
                        public void onResponse(HttpResponse response, JSONObject result) {
                            if (response != null && result != null) {
                                if (result.optBoolean("result")) {
                                    setFollowing(false);
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.school_cancel_follow_success);
                                } else {
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.school_cancel_follow_fail);
                                }
                            } else {
                                if (AppUtils.handleErrorResponse(SchoolProfileActivity.this, response, result) == null) {
                                    AppUtils.showToast(SchoolProfileActivity.this, R.string.connection_problem);
                                }
                            }
                        }
                    };
                    task.execute(new RpcRequest("unfollow_school").addToArgs(schoolId));
                }
            }
            break;
            case R.id.btnReturn:
                // Same handling as the system back key: the screen closes only if handleBackPress
                // did not consume the press.
                if (!handleBackPress()) {
                    finish();
                }
                break;
            case R.id.btnStudents:
                SchoolStudentListActivity.openStudentList(this, school);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // handleBackPress returns true when it consumed the press, and only otherwise does the
        // default back action run.
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        Bundle extras = getIntent().getExtras();
        // Without a school id nothing can load, so the screen closes at once.
        if (extras == null || !extras.containsKey("schoolId")) {
            finish();
        } else {
            // -999 is the default for a missing value, so an extra explicitly set to -999 also
            // closes the screen.
            final long schoolId = extras.getLong("schoolId", -999);
            if (schoolId == -999) {
                finish();
            } else {
                FeedMessageCache.initDatabase(this);
                setContentView(R.layout.activity_school_profile);

                ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.school));

                // These lines point GalleryActivity's fields at this layout's views.
                controlsOverlay = (FrameLayout) findViewById(R.id.layoutDetail);

                // Gallery
                viewPager = (ViewPager) findViewById(R.id.viewPagerGallery);
                titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);

                intermediateLayout = findViewById(R.id.layout_intermediate);

                overlayView = findViewById(R.id.imgOverlay);
                progressView = findViewById(R.id.progWait);
                retryButton = findViewById(R.id.btnRetry);
                // Retry repeats the whole school load, but only when AppUtils reports a network.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.checkNetwork(SchoolProfileActivity.this)) {
                            loadSchool(schoolId);
                        } else {
                            AppUtils.showToast(SchoolProfileActivity.this, R.string.error_no_network);
                        }
                    }
                });

                followButton = (ImageButton) findViewById(R.id.btnFollow);
                // Both buttons stay hidden until the school loads, so their handlers never run
                // while school is null.
                followButton.setVisibility(View.GONE);

                studentsButton = (ImageButton) findViewById(R.id.btnStudents);
                studentsButton.setVisibility(View.GONE);

                loadSchool(schoolId);
            }
        }
    }

    private void loadSchool(long schoolId) {
        // The four status views go to SHOW_ALL for the request. The response moves them to
        // HIDE_ALL after a successful build or to SHOW_PARTIAL otherwise.
        AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                AppUtils.VisibilityState.SHOW_ALL);
        HttpRequestTask task = new HttpRequestTask(SchoolProfileActivity.this, false, null);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject result) {
                // Set only once the whole header and list are built. Anything short of that,
                // including a null body or bad JSON, takes the error branch.
                boolean loaded = false;
                if (response != null && result != null && result.optBoolean("result")) {
                    JSONObject body = result.optJSONObject("body");
                    if (body != null) {
                        Gson gson = new Gson();
                        try {
                            // A JsonSyntaxException becomes null, so malformed data follows the
                            // same failure path as a missing body.
                            school = gson.fromJson(body.toString(), School.class);
                        } catch (JsonSyntaxException je) {
                            school = null;
                        }
                        if (school != null) {
                        ((TextView) findViewById(R.id.txtTitle)).setText(school.short_name);

                        ImageView photo = (ImageView) findViewById(R.id.imgPhoto);
                        ImageUtils.displayBadge(school.short_name, photo);
                        ((TextView) findViewById(R.id.txtSchoolShortName)).setText("[" + school.short_name + "]");
                        ((TextView) findViewById(R.id.txtSchoolChineseName)).setText(school.chinese_name);
                        ((TextView) findViewById(R.id.txtSchoolEnglishName)).setText(school.english_name);

                        ((TextView) findViewById(R.id.txtSchoolFollowerCount)).setText(school.user_follower_count + " " + getString(R.string.follower));

                        followButton.setVisibility(View.VISIBLE);
                        studentsButton.setVisibility(View.VISIBLE);
                        // A missing is_following counts as not following.
                        setFollowing(school.is_following != null ? school.is_following : false);

                        listView = (ListView) findViewById(R.id.listViewSchoolPost);

                        // The footer is the load-more control: clicking it, or reaching the list
                        // end through LoadMoreScrollListener's performClick, calls loadMorePosts.
                        View view = getLayoutInflater().inflate(R.layout.layout_header_footer, listView, false);
                        loadMoreView = (TextView) view.findViewById(R.id.txtHeaderFooter);
                        loadMoreView.setText(getString(R.string.load_more));
                        loadMoreView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadMorePosts();
                            }
                        });
                        // The footer is added before setAdapter, so ListView wraps the adapter in
                        // a HeaderViewListAdapter, which the cast in loadMorePosts expects.
                        listView.addFooterView(view);
                        // PauseOnScrollListener pauses image loading only during flings
                        // (pauseOnScroll false, pauseOnFling true) and forwards scroll events to
                        // LoadMoreScrollListener, which also reports touch-scrolling to onToggle.
                        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true,
                                new LoadMoreScrollListener(loadMoreView, SchoolProfileActivity.this)));

                        posts = new ArrayList<Post>();
                        adapter = new NewsFeedAdapter(SchoolProfileActivity.this,
                                audioPlayer, posts, videoController);
                        listView.setAdapter(adapter);
                        RecyclerHelper.attachRecycler(listView, SchoolProfileActivity.this, SchoolProfileActivity.this, videoController);

                        loaded = true;
                        }
                    }
                }
                if (loaded) {
                    AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                            AppUtils.VisibilityState.HIDE_ALL);
                    // The first page is requested only after the list exists, because
                    // loadMorePosts reads loadMoreView, posts and listView.
                    loadMorePosts();
                } else {
                    // handleErrorResponse reports the error, and its return value is ignored here.
                    AppUtils.handleErrorResponse(SchoolProfileActivity.this, response, result);
                    AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton,
                            AppUtils.VisibilityState.SHOW_PARTIAL);
                }
            }
        };
        task.execute(new RpcRequest("get_school_info").addToArgs(schoolId));
    }

    private void loadMorePosts() {
        // The footer's clickable flag guards against overlapping requests. It is cleared here and
        // restored in every response, so scroll-triggered clicks cannot start a second request for
        // the same page.
        if (loadMoreView.isClickable()) {
            loadMoreView.setClickable(false);
            loadMoreView.setText(getString(R.string.loading));

            HttpRequestTask task = new HttpRequestTask(SchoolProfileActivity.this, false, null);
            task.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject result) {
                    boolean loaded = false;
                    if (response != null && result != null && result.optBoolean("result")) {
                        JSONArray body = result.optJSONArray("body");
                        if (body != null) {
                            // The body is an array whose first element holds the posts and whose
                            // second holds the total post count. Without a count, count stays 0,
                            // so paging ends after this page.
                            JSONArray data = body.optJSONArray(0);
                            if (data != null) {
                                long count = 0;
                                if (body.length() >= 2) {
                                    count = body.optLong(1);
                                }
                                Gson gson = new Gson();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject json = data.optJSONObject(i);
                                    if (json != null) {
                                        try {
                                            // A post that fails to parse is skipped, and the rest
                                            // of the page is still added.
                                            Post post = gson.fromJson(json.toString(), Post.class);
                                            posts.add(post);
                                        } catch (JsonSyntaxException je) {
                                        }
                                    }
                                }
                                // page advances even if every post on the page was skipped, so the
                                // next request moves on.
                                page++;
                                loaded = true;

                                // Saving the first visible position and its top offset, then
                                // restoring them after notifyDataSetChanged, keeps the rows in
                                // place while items are appended.
                                int index = listView.getFirstVisiblePosition();
                                View v = listView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();
                                ((ArrayAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                                listView.setSelectionFromTop(index, top);

                                // Example: with 10 sent as the page size and count 25, after the
                                // second page page is 3 and 2 * 10 = 20 < 25, so load_more stays.
                                // After the third page, 3 * 10 = 30 >= 25, so the footer shows
                                // no_more, its listener is removed, and later performClick calls
                                // do nothing.
                                if ((page - 1) * 10 >= count) {
                                    loadMoreView.setText(getString(R.string.no_more));
                                    loadMoreView.setOnClickListener(null);
                                } else {
                                    loadMoreView.setText(getString(R.string.load_more));
                                }
                            }
                        }
                    }
                    // Clickable is restored on every outcome, so a failed page leaves the footer
                    // ready to retry the same page number.
                    loadMoreView.setClickable(true);
                    if (!loaded) {
                        loadMoreView.setText(getString(R.string.retry));
                    }
                }
            };
            task.start(new RpcRequest("page_school_posts")
                    .addToArgs(school.id)
                    .addToArgs(page)
                    .addToArgs(10));
        }
    }

    /**
     * Keeps the flag and the icon in step: while following, the button shows the unfollow icon.
     */
    private void setFollowing(boolean following) {
        this.following = following;
        followButton.setImageResource(following ? R.drawable.ic_unfollow : R.drawable.ic_follow);
    }

    /**
     * Closes the screen when a Vacant event is delivered.
     */
    public void onEvent(Vacant vacant) {
        Class clazz = vacant.getClass();
        new StringBuilder("onEvent: ").append(clazz.getSimpleName());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 6001 with RESULT_OK is handled. The picked image goes to ImagePicker
        // with this screen's topView and bottomView.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6001:
                    ImagePicker.addCommentImageWithCounter(this, requestCode, data, topView, bottomView, null);
                    break;
            }
        }
    }

    /**
     * The flag that indicates if the list is scrolling
     */
    private boolean loading;

    /**
     * True from a touch-scroll start until the next idle state, as reported by
     * LoadMoreScrollListener.
     */
    @Override
    public final boolean isToggled() {
        return loading;
    }

    /**
     * Called with true on touch scroll and false on idle. Other states, such as flinging, leave
     * the flag unchanged.
     */
    @Override
    public final void onToggle(boolean toggled) {
        this.loading = toggled;
    }
}
