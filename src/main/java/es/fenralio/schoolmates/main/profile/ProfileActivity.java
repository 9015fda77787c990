/*
 * Shows one user's profile, either the signed-in user's own (no user id extra) or another user's
 * (id taken from the intent), and lets the user act on it. onCreate binds the views and calls
 * loadProfile, which sends a get_user_info request and, on the UI thread, either builds the
 * section lists, tab titles, footer and ProfileAdapter or shows the retry state. EventBus onEvent
 * handlers keep the built screen in step with changes made elsewhere: they reset sections, refresh
 * counts, update or remove posts, or close the screen. Changing the avatar runs as a chain: the
 * picker dialog starts the camera or gallery, onActivityResult sends the image to crop, and the
 * cropped file is uploaded and then fetched back for display. ProfileAdapter.pendingAvatarPath
 * carries the image path between these steps.
 */
package es.fenralio.schoolmates.main.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.SchoolmatesApi;
import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.views.RecyclerHelper;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileActions;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.listener.ProfileListener;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.profile.ProfileAdapter.ProfileSection;
import es.fenralio.schoolmates.model2.Blank;
import es.fenralio.schoolmates.model2.BoxedCount;
import es.fenralio.schoolmates.model2.BoxedValue;
import es.fenralio.schoolmates.model2.CounterHolder;
import es.fenralio.schoolmates.model2.KeyedStamp;
import es.fenralio.schoolmates.model2.Marker;
import es.fenralio.schoolmates.model2.PostHolder;
import es.fenralio.schoolmates.model2.ProfileHolder;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.ApiResult;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.pm.presenter.PMChatRoomPresenter;
import es.fenralio.schoolmates.utils.ActionCallback;
import es.fenralio.schoolmates.utils.AdsListAdapter;
import es.fenralio.schoolmates.utils.CropActivity;
import es.fenralio.schoolmates.utils.FilePathResolver;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.MyTabPageIndicator;
import es.fenralio.schoolmates.utils.TabArrow;
import es.fenralio.schoolmates.utils.ToggleCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fields used here but not declared, such as controlsOverlay, viewPager, titleText, audioPlayer,
 * videoController, topView and bottomView, are inherited from GalleryActivity. The activity serves
 * as its own ToggleCallback through the loading flag near the end of the class, and it is passed
 * as that callback to the adapter, the recycler helper and the report dialog.
 */
public class ProfileActivity extends GalleryActivity implements ToggleCallback {
    private final String className = getClass().getSimpleName();
    /**
     * A null value means the own profile. loadProfile adds this id as an RPC argument only when it
     * is non-null, so the server picks the user.
     */
    private Long userId;
    /**
     * Each section list is recreated on every successful load and starts with two null
     * placeholders. bookmarkList and blockedList are created only for the own profile and stay
     * null when another user is shown.
     */
    private ArrayList<Object> postList;
    private ArrayList<Object> bookmarkList;
    private ArrayList<Object> schoolList;
    private ArrayList<Object> friendList;
    private ArrayList<Object> followerList;
    private ArrayList<Object> userInfoList;
    private ArrayList<Object> followingList;
    private ArrayList<Object> blockedList;
    private TextView titleView;
    private ListView listView;
    private View footerView;
    /**
     * Holds the section kinds in tab order. The same index addresses sectionItems, the tab titles
     * and the FooterInfo per-section lists, so all four must be built in the same order.
     */
    private ArrayList<ProfileAdapter.ProfileSection> sectionTypes;
    private View floatProfileView;
    /**
     * Stays null until the first successful load. It is assigned in the same UI-thread runnable
     * that sets user, so a non-null user that passed a load goes together with a built adapter.
     */
    private ProfileAdapter profileAdapter;
    private View floatNavigationBar;
    private View imageOverlay;
    private View progressView;
    private View retryButton;
    private View intermediateLayout;

    private View contentHolder;
    /**
     * The loaded profile, or null before a load succeeds. Most event handlers act only when its
     * is_current_user is true; a null flag counts as false.
     */
    private UserInfo user;
    private CircleImageView avatarView;
    private View editButton;
    private ImageButton addFriendButton;
    private ImageButton followButton;

    private ImageButton menuButton;
    private View settingButton;

    private View profileTopView;
    private View adsTopView;
    private View adsBottomView;

    /**
     * Appends exactly two nulls, so an empty list becomes [null, null]. Callers that need more
     * rows add further nulls afterwards, as the own school list and the user info list do to reach
     * three.
     */
    public static void addPlaceholders(List<Object> list) {
        list.add(null);
        list.add(null);
    }

    @Override
    public void onClick(View v) {
        // The gallery base class sees the click first, and then the profile buttons are handled by
        // id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnReturn:
                // handleBackPress returns false when nothing consumed the back action, and only
                // then is the activity finished.
                if (!handleBackPress()) {
                    finish();
                }
                break;
            case R.id.btnProfileMenu:
                if (user != null) {
                    MenuListener menuListener;
                    // A null are_friends counts as not friends, so such a user gets the two-item
                    // stranger menu rather than the three-item friend menu.
                    if (user.are_friends == null || !user.are_friends) {
                        menuListener = new MenuListener(MenuKind.strangerMenu);
                    } else {
                        menuListener = new MenuListener(MenuKind.friendMenu);
                    }
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setItems(menuListener.items, menuListener)
                            .create();
                    showDialog(dialog);
                } else {
                    // user is null until loadProfile succeeds, so the menu can't be built from its
                    // friend or block state.
                    AppUtils.showToast(this, R.string.warn_cannot_obtain_user_info);
                }
                break;
            case R.id.btnSetting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. A cancelled pick, capture or crop does nothing and
        // leaves pendingAvatarPath as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Request 1 is the gallery pick. The content URI in data is turned into a file
                    // path that the crop step can read, and this relies on data being present with
                    // a RESULT_OK pick.
                    ProfileAdapter.pendingAvatarPath = FilePathResolver.getRealPath(this, data.getData());
                    // falls through: a picked image is cropped like a camera shot
                case 2:
                    // For request 2 (camera), the path was stored by avatarPickerListener before
                    // the camera started. For request 1 it is null when the resolver can't map the
                    // URI to a file.
                    if (ProfileAdapter.pendingAvatarPath != null) {
                        Intent intent = new Intent(this, CropActivity.class);
                        intent.putExtra("input_path", ProfileAdapter.pendingAvatarPath);
                        // The crop result is written to final_avatar in the temp image dir as a
                        // 192 by 192 image capped at 0.01 MB. The result comes back as request 5.
                        File finalAvatarFile = new File(FileUtils.getTempImageDir(this), finalAvatarName);
                        intent.putExtra("output_path", finalAvatarFile.getAbsolutePath());
                        intent.putExtra("output_x", 192);
                        intent.putExtra("output_y", 192);
                        intent.putExtra("max_file_size_in_mb", 0.01F);
                        startActivityForResult(intent, 5);
                    } else {
                        AppUtils.showToast(this, R.string.cannot_get_image);
                    }
                    break;
                case 5:
                    // The crop screen reports its outcome through the success extra, which
                    // defaults to false when absent, so a missing flag shows the message toast
                    // instead of uploading.
                    boolean success = data.getBooleanExtra("success", false);
                    String message = data.getStringExtra("message");
                    if (success) {
                        String avatarPath = data.getStringExtra("output_path");
                        // avatarView is set only by bindHeader, so before the first successful
                        // load there is no view to refresh and the upload is skipped.
                        if (avatarView != null) {
                            File avatarFile = new File(avatarPath);
                            uploadAvatarImage(avatarView, avatarFile);
                        }
                    } else {
                        AppUtils.showToastText(this, message);
                    }
                    break;
                case 6001:
                    // Request 6001 adds an image to a comment through ImagePicker, using the
                    // inherited top and bottom views.
                    ImagePicker.addCommentImageWithCounter(this, requestCode, data, topView, bottomView, null);
                    break;
            }
        }
    }

    /**
     * Uploads the cropped file to the avatar_upload endpoint with a progress dialog shown on
     * start. On success the progress stays up and getAvatar hides it once the new avatar arrives.
     * On failure the progress is hidden here and an error toast is shown.
     */
    private void uploadAvatarImage(final ImageView avatar, File avatarFile) {
        new StringBuilder("avatar exists: ").append(avatarFile.exists());
        new StringBuilder("avatar path: ").append(avatarFile.getPath());
        if (avatarFile.exists()) {
            new StringBuilder("avatar file size: ").append(avatarFile.length());
        }
        HttpRequestTask task = new HttpRequestTask(this, URLUtils.apiBaseUrl + "avatar_upload",
                new RequestStartListener() {
                    @Override
                    public void onStart() {
                        showProgress(getString(R.string.profile_msg_updateing_avatar) + "...", false);
                    }
                });
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                // Counts as uploaded only when the response, its JSON, a true result and a
                // non-null body are all present. A true result without a body is turned back to
                // false.
                boolean uploaded = false;
                if (response != null) {
                    if (json != null) {
                        if (json.optBoolean("result")) {
                            uploaded = true;
                            JSONObject responseBody = json.optJSONObject("body");
                            if (responseBody != null) {
                                new StringBuilder("content json string: ").append(responseBody.toString());
                                ProfileActivity activity = ProfileActivity.this;
                                ImageView view = avatar;
                                // The upload reply is used only as a success signal, and the new
                                // image URL is fetched by a separate get_avatar call.
                                getAvatar(activity, view);
                                AppUtils.showToast(ProfileActivity.this, R.string.avatar_updated);
                            } else {
                                uploaded = false;
                            }
                        }
                    }
                }
                if (!uploaded) {
                    hideProgress();
                    AppUtils.showToast(ProfileActivity.this, R.string.cannot_update_avatar);
                }
                // Runs after every response, whether or not the upload worked, so the temp images
                // from capture and crop are cleared either way.
                FileUtils.clearTempImages(ProfileActivity.this);
            }
        };
        task.execute(avatarFile);
    }

    /**
     * Fetches the current avatar with a get_avatar RPC, parses the body into PostImageData with
     * Gson, and shows host plus URL in the given view. The progress dialog is hidden first on
     * every reply. A Gson syntax error is swallowed, and then neither the image nor the Marker
     * event is updated.
     */
    private void getAvatar(ProfileActivity activity, ImageView view) {
        HttpRequestTask task = new HttpRequestTask(activity, false, null);
        final ImageView imageView = view;
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject data) {
                hideProgress();
                if (response != null) {
                    if (data != null) {
                        if (data.optBoolean("result")) {
                            JSONObject postImageJson = data.optJSONObject("body");
                            if (postImageJson != null) {
                                try {
                                    PostImageData postImageData = new Gson().fromJson(postImageJson.toString(), PostImageData.class);
                                    new StringBuilder("getAvatar: ").append(postImageData.img_url);
                                    if (imageView != null) {
                                        String url = ImageUtils.buildHttpUrl(postImageData.img_host, postImageData.img_url);
                                        ImageUtils.displayAvatar(url, imageView, true, R.drawable.ic_avatar_social);
                                    }
                                    // A Marker event is posted only after a successful parse, so
                                    // other subscribers refresh the avatar only when a new one was
                                    // obtained.
                                    EventBus.getDefault().post(new Marker());
                                } catch (com.google.gson.JsonSyntaxException ex) {
                                }
                            }
                        }
                    }
                }
            }
        };
        task.execute(new RpcRequest("get_avatar"));
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same handleBackPress gate as the return button.
        if (!handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        // Registers for the onEvent handlers below, and onDestroy undoes it.
        EventBus.getDefault().register(this);
        Bundle extras = getIntent().getExtras();
        // The key is checked first because Bundle.getLong returns 0 for a missing key, which would
        // otherwise ask for user 0 instead of the own profile.
        if (extras == null || !extras.containsKey("KEY_USER_ID"))  {
            userId = null;
        } else  {
            userId = extras.getLong("KEY_USER_ID");
        }

        // The cache database is set up before loadProfile can call FeedMessageCache.saveUser.
        FeedMessageCache.initDatabase(this);
        setContentView(R.layout.activity_profile);

        adsTopView = findViewById(R.id.adsTop);
        adsBottomView = findViewById(R.id.adsBottom);

        // Both banner views start hidden before loadBanners gets them. onResume and onPause later
        // bind and pause these same views.
        adsTopView.setVisibility(View.GONE);
        adsBottomView.setVisibility(View.GONE);

        AdsManager.loadBanners(this, adsTopView, adsBottomView, R.string.adUnit_user_profile);


        contentHolder = findViewById(R.id.content_holder);
        // These three fields are not declared in this class. They are gallery fields from the base
        // class, bound here to this layout's overlay, pager and page label.
        controlsOverlay = (FrameLayout) findViewById(R.id.layoutDetail);
        viewPager = (ViewPager) findViewById(R.id.viewPagerGallery);
        titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(getString(R.string.profile));
        editButton = findViewById(R.id.btnEdit);
        addFriendButton = (ImageButton) findViewById(R.id.btnAddProfileFriend);
        followButton = (ImageButton) findViewById(R.id.btnFollowProfileUser);
        menuButton = (ImageButton) findViewById(R.id.btnProfileMenu);
        settingButton = findViewById(R.id.btnSetting);
        findViewById(R.id.layoutMenuBar).setBackgroundColor(getResources().getColor(R.color.blue_500));
        intermediateLayout = findViewById(R.id.layout_intermediate);
        imageOverlay = findViewById(R.id.imgOverlay);
        progressView = findViewById(R.id.progWait);
        retryButton = findViewById(R.id.btnRetry);
        // Retry calls loadProfile only when a network is available. loadProfile first sets the
        // SHOW_ALL state again, so the progress view returns while the request runs.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.checkNetwork(ProfileActivity.this)) {
                    loadProfile();
                } else {
                    AppUtils.showToast(ProfileActivity.this, R.string.error_no_network);
                }
            }
        });
        listView = (ListView) findViewById(R.id.listView);

        floatNavigationBar = findViewById(R.id.float_navigation_bar);

        Long uid = AppUtils.getUid(this);

        // Settings is shown early only when the own profile is opened and a uid is already saved.
        // bindHeader later sets it from the loaded is_current_user anyway.
        if (userId == null && uid != null) {
            settingButton.setVisibility(View.VISIBLE);
        }

        loadProfile();
    }

    /**
     * Sets the SHOW_ALL loading state, then posts get_user_info with auth. The callbacks use
     * runOnUiThread for every view change. Each success rebuilds the whole screen, so this method
     * is also the reload used by the retry button and by the KeyedStamp handler.
     */
    private void loadProfile() {
        AppUtils.applyVisibilityState(intermediateLayout, imageOverlay, progressView, retryButton, AppUtils.VisibilityState.SHOW_ALL);
        HttpRequestTask.postJsonWithAuth(this, userId != null
                ? new RpcRequest("get_user_info").addToArgs(userId)
                : new RpcRequest("get_user_info"), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A transport failure gets the same SHOW_PARTIAL state as an API error, but shows
                // no error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.applyVisibilityState(intermediateLayout, imageOverlay, progressView, retryButton, AppUtils.VisibilityState.SHOW_PARTIAL);
                    }
                });
            }

            @Override
            public void onResponse(Response response) {
                // A finishing activity builds nothing, yet the body is still closed below.
                if (!isFinishing()) {
                    boolean found = false;
                    final ApiResult result = new ApiResult();
                    UserInfo loaded = null;
                    if (response != null) {
                        // Only a 200 reply with a body is parsed. Any exception during parsing is
                        // swallowed and leaves found false, so the error branch runs with whatever
                        // result.error holds.
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                try {
                                    InputStream inputStream = response.body().byteStream();
                                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                                    // The parsed user replaces the shown one on the UI thread, and
                                    // only a successful non-null parse builds the screen.
                                    loaded = UserInfo.fromJsonReader(reader, result);
                                    if (result.success && loaded != null) {
                                        found = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // The status code is kept for the UI thread so that a 406 can show the
                    // no-rights message.
                    final Integer respCode = response != null ? response.code() : null;
                    final UserInfo loadedUser = loaded;
                    if (found) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.applyVisibilityState(intermediateLayout, imageOverlay, progressView, retryButton, AppUtils.VisibilityState.HIDE_ALL);
                                ProfileActivity.this.user = loadedUser;
                                UserInfo userInfo = ProfileActivity.this.user;
                                FeedMessageCache.saveUser(userInfo);
                                // The own profile is recognised only by a true is_current_user in
                                // the reply, and its uid is then saved for later features such as
                                // messaging.
                                boolean currentUser = false;
                                if (userInfo.is_current_user != null && userInfo.is_current_user) {
                                    currentUser = true;
                                    AppUtils.saveUid(ProfileActivity.this, userInfo.uid);
                                }
                                // Rows per list: posts, friends, followers, following and bookmark
                                // or blocked start with 2 nulls. Schools have 3 on the own profile
                                // and 2 otherwise. User info always has 3.
                                postList = new ArrayList();
                                addPlaceholders(postList);
                                if (currentUser) {
                                    bookmarkList = new ArrayList();
                                    addPlaceholders(bookmarkList);
                                }
                                friendList = new ArrayList();
                                addPlaceholders(friendList);
                                followerList = new ArrayList();
                                addPlaceholders(followerList);
                                followingList = new ArrayList();
                                addPlaceholders(followingList);
                                if (currentUser) {
                                    blockedList = new ArrayList();
                                    addPlaceholders(blockedList);
                                }
                                schoolList = new ArrayList();
                                addPlaceholders(schoolList);
                                if (currentUser) {
                                    schoolList.add(null);
                                }
                                userInfoList = new ArrayList();
                                addPlaceholders(userInfoList);
                                userInfoList.add(null);
                                titleView.setText(userInfo.name);
                                sectionTypes = new ArrayList();
                                ArrayList<List<Object>> sectionItems = new ArrayList();
                                ArrayList<String> tabTitles = new ArrayList();
                                // Section order is USER_INFO, POST, [BOOKMARK], FRIEND, FOLLOWER,
                                // FOLLOWING, [BLOCKED], SCHOOL, with the bracketed ones only on
                                // the own profile. That gives 8 sections there and 6 for other
                                // users.
                                sectionTypes.add(ProfileSection.USER_INFO);
                                sectionItems.add(userInfoList);
                                // Each tab title has two lines, a count and then a label. The
                                // profile tab has no count, so its first line is empty.
                                tabTitles.add("\n" + getString(R.string.profile));
                                sectionTypes.add(ProfileSection.POST);
                                sectionItems.add(postList);
                                // Null counts are read as 0. For example, on the own profile with
                                // post_count 10, anonymous 2 and validating 1 the tab shows 13,
                                // while another viewer of that user would see 10.
                                long numberOfPost = userInfo.post_count != null ? userInfo.post_count.longValue() : 0;
                                if (currentUser) {
                                    if (userInfo.anonymous_post_count != null) {
                                        numberOfPost += userInfo.anonymous_post_count.longValue();
                                    }
                                    if (userInfo.validating_post_count != null) {
                                        numberOfPost += userInfo.validating_post_count.longValue();
                                    }
                                }
                                tabTitles.add(AppUtils.formatCount(Long.valueOf(numberOfPost)) + "\n" + getString(R.string.posts));
                                if (currentUser) {
                                    sectionTypes.add(ProfileSection.BOOKMARK);
                                    sectionItems.add(bookmarkList);
                                    // The bookmark tab shows commented_post_count as its count.
                                    tabTitles.add(AppUtils.formatCount(userInfo.commented_post_count) + "\n" + getString(R.string.bookmark_lm));
                                }
                                // Kinds are added here before their lists, but both sequences
                                // follow the same order, so index i still matches between
                                // sectionTypes and sectionItems.
                                sectionTypes.add(ProfileSection.FRIEND);
                                sectionTypes.add(ProfileSection.FOLLOWER);
                                sectionTypes.add(ProfileSection.FOLLOWING);
                                if (currentUser) {
                                    sectionTypes.add(ProfileSection.BLOCKED);
                                }
                                sectionTypes.add(ProfileSection.SCHOOL);
                                sectionItems.add(friendList);
                                sectionItems.add(followerList);
                                sectionItems.add(followingList);
                                if (currentUser) {
                                    sectionItems.add(blockedList);
                                }
                                sectionItems.add(schoolList);
                                // Titles are added in the same order as the sections above, which
                                // lets the CounterHolder handler replace a title by its section
                                // index.
                                tabTitles.add(AppUtils.formatCount(userInfo.friend_count) + "\n" + getString(R.string.friend));
                                tabTitles.add(AppUtils.formatCount(userInfo.user_follower_count) + "\n" + getString(R.string.follower));
                                tabTitles.add(AppUtils.formatCount(userInfo.following_user_count) + "\n" + getString(R.string.following_user));
                                if (currentUser) {
                                    tabTitles.add(AppUtils.formatCount(userInfo.blocked_user_count) + "\n" + getString(R.string.profile_block_user));
                                }
                                tabTitles.add(AppUtils.formatCount(userInfo.following_school_count) + "\n" + getString(R.string.followed_schools));
                                // A reload would otherwise add a second footer below the first.
                                if (footerView != null) {
                                    listView.removeFooterView(footerView);
                                }
                                footerView = ProfileActivity.this.getLayoutInflater().inflate(R.layout.layout_header_footer, listView, false);
                                TextView textView = (TextView) footerView.findViewById(R.id.txtHeaderFooter);
                                textView.setText(R.string.load_more);
                                // FooterInfo is sized by the section count, 8 or 6. It is tagged
                                // on the footer text view that the adapter receives, and the
                                // KeyedStamp handler reads it back from the adapter's footerView
                                // tag.
                                FooterInfo footerInfo = new FooterInfo(sectionTypes.size());
                                textView.setTag(footerInfo);
                                // The footer is added before setAdapter, so the ListView wraps the
                                // ProfileAdapter in a HeaderViewListAdapter. The KeyedStamp
                                // handler unwraps it.
                                listView.addFooterView(footerView);
                                MyTabPageIndicator tabPageIndicator = (MyTabPageIndicator) floatNavigationBar.findViewById(R.id.indicator);
                                tabPageIndicator.setTag("FLOAT");
                                tabPageIndicator.setHideTopBorder(true);
                                floatProfileView = findViewById(R.id.float_profile);
                                profileTopView = findViewById(R.id.profile_top_view);
                                bindHeader(profileTopView, userInfo);
                                ProfileActivity profileActivity = ProfileActivity.this;
                                // The adapter gets the sections, their item lists, the footer
                                // text, the tab indicator and the header views, and later reads
                                // and edits them through its own fields.
                                profileAdapter = new ProfileAdapter(profileActivity, audioPlayer, sectionTypes, listView, textView, sectionItems, userInfo, tabPageIndicator, floatProfileView, profileTopView, videoController, ProfileActivity.this);
                                listView.setAdapter(profileAdapter);
                                RecyclerHelper.attachRecycler(listView, ProfileActivity.this, ProfileActivity.this, ProfileActivity.this.videoController);
                                // The indicator keeps a reference to the same tabTitles list, so
                                // later edits to that list followed by setTitles change the shown
                                // titles.
                                tabPageIndicator.profileTabs = profileAdapter;
                                tabPageIndicator.tabTitles = tabTitles;
                                tabPageIndicator.setTabs(tabTitles);
                                TabArrow leftArrow = (TabArrow) floatNavigationBar.findViewById(R.id.leftArrow);
                                TabArrow rightArrow = (TabArrow) floatNavigationBar.findViewById(R.id.rightArrow);
                                leftArrow.setHideTopBorder(false);
                                rightArrow.setHideTopBorder(false);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows the API error and the SHOW_PARTIAL state. A 406 reply
                                // additionally shows the no-rights message next to the retry
                                // button.
                                AppUtils.showApiError(ProfileActivity.this, result.error);
                                AppUtils.applyVisibilityState(intermediateLayout, imageOverlay, progressView, retryButton, AppUtils.VisibilityState.SHOW_PARTIAL);
                                if (respCode != null && respCode == 406) {
                                    AppUtils.showNoRightMessage((Context) ProfileActivity.this, retryButton);
                                }
                            }
                        });
                    }
                }
                // Closed on every path, whatever the status, so no reply keeps its connection.
                if (response != null && response.body() != null) {
                    try {
                        response.body().close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Applies an edited profile only while the own profile is shown: the header, the adapter's
     * profile and the title all switch to the new object. On another user's profile the event is
     * ignored.
     */
    public void onEvent(ProfileHolder profileHolder) {
        UserInfo profile = profileHolder.profile;
        if (user != null) {
            if (user.is_current_user != null && user.is_current_user) {
                user = profile;
                bindHeader(profileTopView, user);
                profileAdapter.profile = user;
                profileAdapter.refresh();
                titleView.setText(profile.name);
            }
        }
    }

    /**
     * On the own profile, the section named by section is reset: placeholder items, page index and
     * count 0, and state FIRST. On another user's profile, a FRIEND or FOLLOWING change whose
     * uid equals the shown uid reloads the whole profile instead. Any other section does nothing
     * there.
     */
    public void onEvent(KeyedStamp keyedStamp) {
        ProfileSection key = keyedStamp.section;
        if (user != null && user.is_current_user != null && user.is_current_user) {
            ProfileAdapter profileAdapter = this.profileAdapter;
            ArrayList<Object> placeHolders = new ArrayList<Object>();
            addPlaceholders(placeHolders);
            // The school section of the own profile gets a third placeholder, matching the
            // three-row list loadProfile builds for it.
            if (key == ProfileSection.SCHOOL && profileAdapter.profile.is_current_user != null && profileAdapter.profile.is_current_user) {
                placeHolders.add(null);
            }
            // The index returned by sectionIndex is used as the section's position both in
            // sectionItems and in the FooterInfo per-section lists.
            int sectionIndex = profileAdapter.sectionIndex(key);
            profileAdapter.sectionItems.set(sectionIndex, placeHolders);

            FooterInfo footerInfo = (FooterInfo)profileAdapter.footerView.getTag();
            // The section's slot in the per-section page lists and its named page field in the
            // switch below are both reset to 0. USER_INFO has no named field and falls to default.
            footerInfo.pageIndexes.set(sectionIndex, 0);
            footerInfo.pageCounts.set(sectionIndex, 0);
            footerInfo.pageStates.set(sectionIndex, FooterInfo.LoadState.FIRST);
            switch (key) {
                case POST:
                    footerInfo.pagePost = 0;
                    break;
                case BOOKMARK:
                    footerInfo.pageBookmark = 0;
                    break;
                case FRIEND:
                    footerInfo.pageFriend = 0;
                    break;
                case FOLLOWER:
                    footerInfo.pageFollower = 0;
                    break;
                case FOLLOWING:
                    footerInfo.pageFollowing = 0;
                    break;
                case BLOCKED:
                    footerInfo.pageBlocked = 0;
                    break;
                case SCHOOL:
                    footerInfo.pageSchool = 0;
                    break;
                default:
                    break;
            }

            // The visible items and footer are swapped only when the reset section is the one on
            // screen. Other sections pick up their new placeholder list when they are next
            // selected.
            if (profileAdapter.currentSection == key) {
                profileAdapter.currentItems = profileAdapter.sectionItems.get(sectionIndex);
                profileAdapter.updateFooter(sectionIndex);
                ProfileAdapter instance =
                        (ProfileAdapter)
                                ((HeaderViewListAdapter) profileAdapter.listView.getAdapter()).getWrappedAdapter();
                instance.notifyDataSetChanged();
            }
        } else {
            // On another user's profile, a friend or follow change aimed at this uid can alter the
            // header buttons and counts, so the whole profile is reloaded.
            if ((key == ProfileSection.FRIEND || key == ProfileSection.FOLLOWING)
                    && user != null && user.uid.equals(keyedStamp.uid)) {
                loadProfile();
            }
        }
    }

    /**
     * Sets the followed-school count on the own profile, rewrites the SCHOOL tab title at its
     * section index, pushes the titles to the indicator and resets that section. For example, a
     * count of 12 gives formatCount(12), a line break and the followed-schools label.
     */
    public void onEvent(CounterHolder counterHolder) {
        long count = counterHolder.count;
        if (user != null) {
            if (user.is_current_user != null && user.is_current_user) {
                ProfileAdapter profileAdapter = this.profileAdapter;
                profileAdapter.profile.following_school_count = count;
                int textPos = profileAdapter.sectionIndex(ProfileSection.SCHOOL);
                profileAdapter.tabIndicator.tabTitles.set(textPos, AppUtils.formatCount(profileAdapter.profile.following_school_count) + "\n" + profileAdapter.activity.getString(R.string.followed_schools));
                profileAdapter.tabIndicator.setTitles(profileAdapter.tabIndicator.tabTitles);
                this.profileAdapter.resetSection(ProfileSection.SCHOOL);
            }
        }
    }

    /**
     * Blank is posted after a block or unblock succeeds. Only the own profile has a BLOCKED
     * section, so it is reset only there.
     */
    public void onEvent(Blank blank) {
        if (user != null && user.is_current_user != null && user.is_current_user) {
            profileAdapter.resetSection(ProfileSection.BLOCKED);
        }
    }

    /**
     * Updates a changed post in place, but only on the own profile and only once the adapter
     * exists.
     */
    public void onEvent(PostHolder postHolder) {
        if (user != null && user.is_current_user != null && user.is_current_user) {
            Post post = postHolder.post;
            if (post != null && profileAdapter != null) {
                profileAdapter.updatePost(post);
            }
        }
    }

    /**
     * BoxedValue and BoxedCount are handled the same way: the post with that id is removed from
     * the own profile's lists.
     */
    public void onEvent(BoxedValue boxedValue) {
        if (user != null && user.is_current_user != null && user.is_current_user) {
            Long value  = boxedValue.postId;
            if (value != null && profileAdapter != null) {
                profileAdapter.removePost(value);
            }
        }
    }

    public void onEvent(BoxedCount boxedCount) {
        if (user != null && user.is_current_user != null && user.is_current_user) {
            Long value  = boxedCount.postId;
            if (value != null && profileAdapter != null) {
                profileAdapter.removePost(value);
            }
        }
    }

    /**
     * A Vacant event closes this screen whichever profile is shown.
     */
    public void onEvent(Vacant vacant) {
        finish();
    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown, so no onEvent handler runs on a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Binds the avatar, the user name and the action buttons of the profile header.
     */
    private void bindHeader(View root, final UserInfo info) {
        // avatarView is reassigned on each bind, and onActivityResult uses it as the target for
        // the uploaded avatar.
        avatarView = (CircleImageView) root.findViewById(R.id.imgAvatar);
        TextView userNameView = (TextView) root.findViewById(R.id.txtUserName);

        if (info != null) {
            if (info.is_current_user != null && info.is_current_user) {
                // An own profile with no avatar URL loses the border and falls back to the
                // add-profile-picture drawable. Other users fall back to the generic social
                // avatar.
                if (!AppUtils.isNotEmpty(info.avatar_url)) {
                    avatarView.setBorderWidth(0);
                }
                ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(info.avatar_host, info.avatar_url), avatarView, false, R.drawable.add_profile_pic_btn);
            } else {
                ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(info.avatar_host, info.avatar_url), avatarView, false, R.drawable.ic_avatar_social);
            }
            userNameView.setText(info.name);
            if (info.is_current_user != null && info.is_current_user) {
                // Only the own avatar is clickable. It opens a three-item dialog handled by
                // avatarPickerListener: camera, gallery and cancel, in that order.
                avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog dialog = new AlertDialog.Builder(ProfileActivity.this)
                                .setItems(new CharSequence[]{
                                        ProfileActivity.this.getString(R.string.pick_image_camera),
                                        ProfileActivity.this.getString(R.string.pick_image_gallery),
                                        ProfileActivity.this.getString(R.string.pick_image_cancel)
                                }, ProfileActivity.this.avatarPickerListener).create();
                        showDialog(dialog);
                    }
                });
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Gson localGson = new Gson();
                        Intent intent = new Intent(ProfileActivity.this, UpdateProfileActivity.class);
                        // The profile captured at bind time is passed as JSON in the user_info
                        // extra. After a ProfileHolder event, bindHeader runs again and captures
                        // the new object.
                        intent.putExtra("user_info", localGson.toJson(info));
                        startActivity(intent);
                    }
                });
                // The own profile hides the friend, follow and menu buttons and shows edit and
                // settings. The else branch does the reverse.
                addFriendButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                menuButton.setVisibility(View.GONE);
                settingButton.setVisibility(View.VISIBLE);
            } else {
                boolean followUser;
                editButton.setVisibility(View.GONE);
                addFriendButton.setVisibility(View.VISIBLE);
                followButton.setVisibility(View.VISIBLE);
                menuButton.setVisibility(View.VISIBLE);
                settingButton.setVisibility(View.GONE);
                // Friendship state is checked in order: are_friends, then is_requesting, then
                // neither. A pending request only shows a toast and triggers no action.
                if (info.are_friends != null && info.are_friends) {
                    addFriendButton.setImageResource(R.drawable.ic_unfriend);
                    ProfileActions.updateButton(this, ProfileActions.ProfileAction.REMOVE_FRIEND, info, addFriendButton);
                } else if (info.is_requesting != null && info.is_requesting) {
                    addFriendButton.setImageResource(R.drawable.ic_wait_friend);
                    addFriendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.showToast(ProfileActivity.this, R.string.friend_requesting);
                        }
                    });
                } else {
                    addFriendButton.setImageResource(R.drawable.ic_add_friend);
                    ProfileActions.updateButton(this, ProfileActions.ProfileAction.ADD_FRIEND, info, addFriendButton);
                }
                // A null is_following counts as not following, so the follow action is offered.
                if (info.is_following != null && info.is_following) {
                    followUser = true;
                } else {
                    followUser = false;
                }
                followButton.setImageResource(followUser ? R.drawable.ic_unfollow : R.drawable.ic_follow);
                if (followUser) {
                    ProfileActions.updateButton(this, ProfileActions.ProfileAction.CANCEL_FOLLOW_USER, info, followButton);
                } else {
                    ProfileActions.updateButton(this, ProfileActions.ProfileAction.FOLLOW_USER, info, followButton);
                }
            }
        }
    }

    /**
     * Builds the menu labels once, from the menu kind and the user's block state at open time.
     * onClick then maps positions per kind: the friend menu uses 0 message, 1 report, 2 block
     * toggle, and the stranger menu uses 0 report, 1 block toggle. Labels and positions must
     * change together.
     */
    final class MenuListener implements DialogInterface.OnClickListener {
        private int menuType;
        CharSequence[] items;

        /**
         * Reads user directly, so it may only be built while user is non-null, as the
         * btnProfileMenu branch ensures.
         */
        MenuListener(int menuKind) {
            menuType = menuKind;
            switch (menuKind) {
                case MenuKind.friendMenu:
                    items = new CharSequence[]{
                            getString(R.string.profile_send_message),
                            getString(R.string.profile_report_user),
                            user.isBlocked() ? getString(R.string.profile_unblock_user) : getString(R.string.profile_block_user)
                    };
                    break;
                default:
                    items = new CharSequence[]{
                            getString(R.string.profile_report_user),
                            user.isBlocked() ? getString(R.string.profile_unblock_user) : getString(R.string.profile_block_user)
                    };
                    break;
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // strangerMenu falls to the default branch, which uses the shorter two-item mapping.
            switch (menuType) {
                case MenuKind.friendMenu:
                    switch (which) {
                        case 0:
                            // Without a saved uid, user info is fetched and its uid saved before
                            // the chat room opens with the shown user.
                            if (AppUtils.getUid(ProfileActivity.this) != null) {
                                PMChatRoomPresenter.startWithUser(ProfileActivity.this, user.name, user.uid);
                            } else {
                                SchoolmatesApi.fetchUserInfo(ProfileActivity.this, new ProfileListener() {
                                    @Override
                                    public void onProfileLoaded(UserInfo userInfo) {
                                        AppUtils.saveUid(ProfileActivity.this, userInfo.uid);
                                        // userInfo here is the signed-in user and is used only to
                                        // save the uid. The chat still opens with the shown
                                        // profile's name and uid.
                                        PMChatRoomPresenter.startWithUser(ProfileActivity.this, user.name, user.uid);
                                    }

                                    @Override
                                    public void onFail() {
                                        AppUtils.showToast(ProfileActivity.this, R.string.warn_cannot_get_user_info);
                                    }
                                });
                            }
                            break;
                        case 1:
                            reportUser();
                            break;
                        case 2:
                            toggleBlock();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    switch (which) {
                        case 0:
                            reportUser();
                            break;
                        case 1:
                            toggleBlock();
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }

        private void reportUser() {
            if (user != null) {
                PostTypeUtils.showUserReportDialog(ProfileActivity.this, user.uid, ProfileActivity.this);
            }
        }

        /**
         * Asks for confirmation with a label matching the current state, then calls block or
         * unblock. On success it flips is_blocked locally, so the next menu shows the opposite
         * label, and posts Blank. Failures only show a toast.
         */
        private void toggleBlock() {
            if (user != null) {
                if (!user.isBlocked()) {
                    String message = getString(R.string.profile_block_user) + "?";
                    showDialog(DialogUtils.createConfirmDialog(ProfileActivity.this, true, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SchoolmatesApi.blockUser(ProfileActivity.this, user.uid, new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    AppUtils.showToast(ProfileActivity.this, R.string.block_user_success);
                                    if (user != null) {
                                        user.is_blocked = true;
                                    }
                                    // This activity receives its own Blank too, but it resets the
                                    // BLOCKED section only when the own profile is shown.
                                    EventBus.getDefault().post(new Blank());
                                }

                                @Override
                                public void onFailure() {
                                    AppUtils.showToast(ProfileActivity.this, R.string.block_user_failed);
                                }
                            });
                        }
                    }));
                } else {
                    String message = getString(R.string.profile_unblock_user) + "?";
                    showDialog(DialogUtils.createConfirmDialog(ProfileActivity.this, true, message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SchoolmatesApi.unblockUser(ProfileActivity.this, user.uid, new ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    AppUtils.showToast(ProfileActivity.this, R.string.unblock_user_success);
                                    if (user != null) {
                                        user.is_blocked = false;
                                    }
                                    EventBus.getDefault().post(new Blank());
                                }

                                @Override
                                public void onFailure() {
                                    AppUtils.showToast(ProfileActivity.this, R.string.unblock_user_failed);
                                }
                            });
                        }
                    }));
                }
            }
        }
    }

    /**
     * Menu kinds are int constants so that both switches in MenuListener can branch on them.
     */
    static final class MenuKind {
        public static final int friendMenu = 1;
        public static final int strangerMenu = 2;
    }

    /**
     * Backs the ToggleCallback pair below and starts as false. Its meaning is set by the
     * components that call onToggle and isToggled.
     */
    private boolean loading = false;

    @Override
    public boolean isToggled() {
        return loading;
    }

    @Override
    public void onToggle(boolean state) {
        loading = state;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ads are bound on each resume and paused in onPause before the base pause runs.
        AdsListAdapter.bindAds(this, adsTopView, null, AdsManager.TOP_AD_ID);
        AdsListAdapter.bindAds(this, adsBottomView, null, AdsManager.BOTTOM_AD_ID);
    }

    @Override
    public void onPause() {
        AdsListAdapter.pauseAds(adsTopView);
        AdsListAdapter.pauseAds(adsBottomView);
        super.onPause();
    }

    /**
     * Handles the avatar source dialog. Camera: the temp file path is stored in pendingAvatarPath
     * before launch, so request 2 can find the captured image. Gallery: starts a pick that returns
     * as request 1. Any other position dismisses the dialog.
     */
    final DialogInterface.OnClickListener avatarPickerListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    File imageFile = new File(FileUtils.getTempImageDir(ProfileActivity.this), tempAvatarName);
                    ProfileAdapter.pendingAvatarPath = imageFile.getAbsolutePath();
                    // The FileProvider content URI stands for the temp file so that a camera app
                    // can write to it through EXTRA_OUTPUT.
                    Uri imageUri = FileProvider.getUriForFile(ProfileActivity.this, "es.fenralio.fileprovider", imageFile);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    List<ResolveInfo> resInfoList =
                            getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // The content URI belongs to this app's provider. Every activity that can
                    // handle the capture intent gets read and write access so
                    // whichever camera app runs can write the file.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // When ensurePermissionsFor returns false for request 2001, the capture is not
                    // started here, although pendingAvatarPath and the URI grants are already set.
                    if (PermissionActivity.ensurePermissionsFor(ProfileActivity.this, 2001)) {
                        startActivityForResult(intent, 2);
                        break;
                    }
                    break;
                case 1:
                    Intent intent1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent1, 1);
                    break;
                default:
                    dismissDialog();
                    break;
            }
        }
    };

    /**
     * Names of the files in the temp image dir: the camera writes temp_avatar, and the crop step
     * writes final_avatar.
     */
    private final String tempAvatarName = "temp_avatar";
    private final String finalAvatarName = "final_avatar";
}
