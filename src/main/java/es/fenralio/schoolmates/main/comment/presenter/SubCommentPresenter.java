/*
 * Runs the reply screen for one comment. The constructor reads the parent comment and three
 * visibility flags from the launching Intent, then builds a list whose first row is that parent
 * and whose footer pages in further replies. The same screen composes a new reply with text, a
 * mention bubble, images, audio and video. Every page request is tagged with openedAt; responses
 * with any other token are dropped, and resetLoadMore issues a new token. Back presses, cancelled
 * recordings and removed media all go through dismissOrConfirmExit, and the audio and video upload
 * callbacks relabel the matching attachment row and start the next upload stage.
 */
package es.fenralio.schoolmates.main.comment.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.views.RecyclerHelper;
import es.fenralio.schoolmates.main.LoadMoreScrollListener;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.comment.CommentImageSpan;
import es.fenralio.schoolmates.main.comment.adapter.SubCommentAdapter;
import es.fenralio.schoolmates.main.comment.loader.CommentLoader;
import es.fenralio.schoolmates.main.comment.listener.CommentActionListener;
import es.fenralio.schoolmates.main.comment.listener.CommentRefreshListener;
import es.fenralio.schoolmates.main.comment.view.SubCommentActivity;
import es.fenralio.schoolmates.main.comment.view.SubCommentView;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.main.post.CommentFragment;
import es.fenralio.schoolmates.main.post.Mention;
import es.fenralio.schoolmates.main.post.PostActionCallbacks;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.TagSuggestWatcher;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.utils.AdsListAdapter;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoAttachHelper;
import es.fenralio.schoolmates.video.upload.VideoAttachmentManager;
import es.fenralio.schoolmates.video.callback.VideoListener;
import es.fenralio.schoolmates.video.callback.VideoUploadListener;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.model.VideoMedia;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance is the callback target for the loader, both uploaders, the adapter, the scroll
 * listener and the recycler helper, so every asynchronous result for this screen arrives back
 * here.
 */
public final class SubCommentPresenter implements AudioRecorderView, AudioActionListener,
        CommentRefreshListener, CommentActionListener, CommentPresenter, GalleryCallbacks,
        PostActionCallbacks, ToggleCallback, VideoListener, VideoUploadListener {
    private final SubCommentView view;
    private final CommentBase activity;
    /**
     * Built with this presenter as its listener, so send results land in
     * onSendStarted/onCommentSent/onSendFailed and page results land in the onPage and onOffset
     * callbacks.
     */
    private final CommentLoader commentLoader;
    /**
     * Created only when all three flag extras are present, so it can be null; the upload callbacks
     * check it before chaining the next stage.
     */
    private AudioUploader audioPresenter;
    private VideoAttachmentManager videoPresenter;

    /**
     * adapter.comments holds the top comment at index 0 and loaded replies after it; the load-more
     * logic and resetLoadMore both depend on that first row.
     */
    private SubCommentAdapter adapter;
    private Comment parentComment;
    /**
     * Footer row that acts as both button and status label (load more, loading, no more, retry);
     * its clickable flag blocks a second request while one is running.
     */
    private TextView loadMoreView;

    /**
     * Wraps the reply adapter to add ad rows and is what the ListView actually shows; data changes
     * are still announced on the inner adapter.
     */
    private AdsListAdapter adManager;

    /**
     * These keys are written by startForComment and read by the constructor, so both sides must
     * agree; the ads-post key is a literal repeated in both places.
     */
    private static String EXTRA_COMMENT = "KEY_COMMENT";
    private static String EXTRA_IS_SECRET_POST = "KEY_IS_SECRET_POST";
    private static String EXTRA_IS_POST_OWNER = "KEY_IS_POST_OWNER";
    private static String EXTRA_ARE_FRIENDS = "KEY_ARE_FRIENDS";
    private boolean isSecret = false;
    private boolean isPostOwner = false;
    private boolean areFriends = false;

    /**
     * Time the list was last (re)started; it also serves as the request token passed to the loader
     * and compared in isCurrentRequest.
     */
    private long openedAt = 0;
    /**
     * Replaced in the constructor by AdsListAdapter.computeAdsPerRow and reused by refresh; the
     * initial 5 remains only if the list is never built.
     */
    private int adHeight = 5;

    /**
     * When true, refresh and pause skip all ad work and the ad adapter gets false for its last
     * argument.
     */
    private boolean isAdsPost = false;
    /**
     * Holds the state exposed through ToggleCallback; this class never sets it except when
     * onToggle is called.
     */
    private boolean mediaBusy = false;

    public SubCommentPresenter(CommentBase activity, Intent intent, SubCommentView view) {
        super();

        this.activity = activity;
        this.view = view;
        this.commentLoader = new CommentLoader(activity, this);

        // The title is set before the Intent is inspected, so it is shown even when the screen
        // then closes.
        this.view.showTitle(activity.getString(R.string.reply));
        if (intent != null) {
            if (intent.hasExtra("KEY_IS_ADS_POST")) {
                isAdsPost = intent.getBooleanExtra("KEY_IS_ADS_POST", false);
            }
            // startForComment serialises the parent with Gson; the same type is read back here,
            // and a missing extra asks the view to close.
            String json = intent.getStringExtra(EXTRA_COMMENT);
            if (json != null) {
                parentComment = new Gson().fromJson(json, Comment.class);
            } else {
                this.view.close();
            }
            // Without all three flags, none of the list, footer, adapter or uploaders are built
            // and the screen closes, so every later use of those fields must allow for null.
            if (intent.hasExtra(EXTRA_IS_SECRET_POST)
                    && intent.hasExtra(EXTRA_IS_POST_OWNER)
                    && intent.hasExtra(EXTRA_ARE_FRIENDS)) {
                isSecret = intent.getBooleanExtra(EXTRA_IS_SECRET_POST, false);
                isPostOwner = intent.getBooleanExtra(EXTRA_IS_POST_OWNER, false);
                areFriends = intent.getBooleanExtra(EXTRA_ARE_FRIENDS, false);

                FeedMessageCache.initDatabase(activity);
                this.view.initTopComment(isSecret, isPostOwner, areFriends);

                this.audioPresenter = new AudioUploader(activity, this);
                this.videoPresenter = new VideoAttachmentManager(activity, this);
                // This first value is the token that the first page requests carry.
                openedAt = System.currentTimeMillis(); // remember time of opening

                ListView mListView = view.getListView();
                LayoutInflater inflater = LayoutInflater.from(this.activity);
                // Inflated against the ListView for layout params but not attached, because
                // addFooterView attaches it below.
                View headerFooter = inflater.inflate(R.layout.layout_header_footer,
                        view.getListView(), false);
                loadMoreView = (TextView) headerFooter.findViewById(R.id.txtHeaderFooter);
                loadMoreView.setText(R.string.load_more);
                loadMoreView.setVisibility(View.VISIBLE);
                loadMoreView.setClickable(true);
                loadMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards taps that arrive before the list was built.
                        if (adapter == null || commentLoader == null || parentComment == null) return;
                        // More than one row means replies are already loaded, so paging continues
                        // after the last id; with only the top row it fetches the first page.
                        // Example: [parent] has size 1, 0 > 0 fails, reverse; [parent, r1, r2] has
                        // size 3, so forward from r2.
                        if ((adapter.comments.size() - 1) > 0) {
                            loadMoreForward();
                        } else {
                            loadMoreReverse();
                        }
                    }
                });

                // The list starts with only the parent, which becomes row 0 of the adapter.
                List<Comment> comments = new ArrayList<Comment>();
                comments.add(parentComment);
                adapter = new SubCommentAdapter(this.activity,
                        this.activity.audioPlayer, parentComment, comments,
                        this, this, this.activity.videoController);

                // Added before setAdapter, as older ListView versions require for footer views.
                mListView.addFooterView(headerFooter);

                adHeight = AdsListAdapter.computeAdsPerRow(activity, 80);
                adManager = new AdsListAdapter(this.activity,
                        adapter, mListView, R.string.adUnit_sub_comment, adHeight,
                        null, AdsManager.LIST_AD_ID, true, !isAdsPost);
                mListView.setAdapter(adManager);

                // Universal Image Loader keeps loading images during slow scrolls, pauses during
                // flings, and forwards scroll events to LoadMoreScrollListener.
                mListView.setOnScrollListener(new PauseOnScrollListener(
                        ImageLoader.getInstance(), false, true,
                        new LoadMoreScrollListener(loadMoreView, this)));

                RecyclerHelper.attachRecycler(mListView, this.activity, this, this.activity.videoController);
            } else {
                this.view.close();
            }
        } else {
            this.view.close();
        }
    }

    /**
     * Sends an offset request anchored at the last loaded reply's id, or -1 when only the top row
     * is present. Requests carry openedAt so stale answers can be recognised.
     */
    private void loadMoreForward() {
        long last = -1;
        if (adapter != null &&
                adapter.comments != null &&
                adapter.comments.size() > 1) {
            int pos = adapter.comments.size() - 1;
            last = adapter.comments.get(pos).id;
        }
        // Disabled until onOffsetLoaded or onOffsetLoadFailed turns it back on, which stops
        // duplicate requests from repeated taps.
        loadMoreView.setClickable(false);
        commentLoader.loadCommentsOffset(parentComment.post_id, last,
                adapter.sortAscending, parentComment.id, openedAt);
    }

    /**
     * Requests a page without an anchor id; used when no replies are loaded yet.
     */
    private void loadMoreReverse() {
        loadMoreView.setClickable(false);
        commentLoader.loadCommentsPage(parentComment.post_id,
                adapter.sortAscending, parentComment.id, openedAt);
    }

    /**
     * Opens the reply screen with request code 5001. Nothing happens when comment is null, and
     * null Boolean arguments become false, so all three flag extras are always present that the
     * constructor needs.
     */
    public static void startForComment(Activity activity, Comment comment,
                                       String secretType, Boolean isPostOwner, Boolean areFriends,
                                       boolean isAdsPost) {
        Gson gson = new Gson();
        Intent intent = new Intent(activity, SubCommentActivity.class);
        if (comment != null) {
            intent.putExtra(EXTRA_COMMENT, gson.toJson(comment));
            // Only the anonymity result of secretType is passed on, not the type string itself.
            intent.putExtra(EXTRA_IS_SECRET_POST, PostTypeUtils.isAnonymous(secretType));
            intent.putExtra(EXTRA_IS_POST_OWNER, isPostOwner != null ? isPostOwner : false);
            intent.putExtra(EXTRA_ARE_FRIENDS, areFriends != null ? areFriends : false);
            intent.putExtra("KEY_IS_ADS_POST", isAdsPost);
            activity.startActivityForResult(intent, 5001);
        }
    }

    @Override
    public void handleBack() {
        dismissOrConfirmExit();
    }

    @Override
    public void onRecordingCancelled() {
        dismissOrConfirmExit();
    }

    /**
     * Finds the image row whose UploadState path equals id, ignoring case, cancels its upload and
     * removes only that first match. When no row matches, including when id or the layout is null,
     * a toast explains the photo cannot be removed.
     */
    @Override
    public void onDeleteImage(String id) {
        boolean removed = false;
        if (this.activity != null) {
            if (id != null && this.view != null && this.view.getImagesLayout() != null) {
                for (int i = 0; i < this.view.getImagesLayout().getChildCount(); i++) {
                    View imgView = this.view.getImagesLayout().getChildAt(i);
                    if (imgView.getTag() instanceof UploadState) {
                        UploadState state = (UploadState) imgView.getTag();
                        if (state.imagePath.equalsIgnoreCase(id)) {
                            ImagePicker.cancelImageUpload(state);
                            this.view.getImagesLayout().removeView(imgView);
                            removed = true;
                            break;
                        }
                    }
                }
            }
            if (!removed) {
                AppUtils.showToast(this.activity, R.string.gallery_cannot_remove_photo);
            } else {
                if (this.view != null) {
                    // Freeing an image slot brings the media buttons back before stepping back one
                    // layer.
                    this.view.showMediaButtons();
                }
                dismissOrConfirmExit();
            }
        }
    }

    @Override
    public void showImage(String path) {
        if (activity != null) {
            // The viewer is added on top of the screen and put on the back stack, so the next back
            // press pops it through dismissOrConfirmExit.
            UploadingImageFragment imageDisplay = UploadingImageFragment.newInstance(path);
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, imageDisplay, imageDisplay.getClass().getName());
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void showControls() {
    }

    @Override
    public void hideControls() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnVideo:
                // Video and audio are only offered when their helper accepts the current
                // attachments in the images layout.
                if (VideoAttachHelper.canAddVideo(this.activity,
                        this.view.getImagesLayout(), 1)) {
                    VideoAttachHelper.showVideoSourceDialog(this.activity);
                }
                break;
            case R.id.btnAudio:
                if (AudioUtils.canAttachAudio(this.activity, this.view.getImagesLayout(), 1)) {
                    AppUtils.hideKeyboard(this.activity);
                    AudioPickerDialog.showRecorderFragment(this.activity,
                            this.activity.getSupportFragmentManager(),
                            0, null);
                }
                break;
            case R.id.btnCamera:
                // Camera and gallery share one picker and differ only in the last argument;
                // results come back through handleActivityResult.
                ImagePicker.checkAndPick(this.activity, this.view.getImagesLayout(), 1, 1, 0);
                break;
            case R.id.btnGallery:
                ImagePicker.checkAndPick(this.activity, this.view.getImagesLayout(), 1, 1, 1);
                break;
            // All three controls flip anonymity; the toast names the new state, which is the
            // opposite of the one read before the flip.
            case R.id.layoutType:
            case R.id.btnCommentSecret:
            case R.id.btnCommentSocial:
                if (view != null) {
                    boolean currentAnonymous = view.isSecret();
                    AppUtils.showToast(this.activity,
                            !currentAnonymous ?
                                    R.string.comment_anonymous : R.string.comment_realname);
                    this.view.setSecret(!currentAnonymous);
                }
                break;
            case R.id.btnCommentSubmit:
                AppUtils.hideKeyboard(this.activity);
                if (this.view != null) {
                    boolean submitOk = true;
                    String text = this.view.getCommentText();
                    // A positive mention end means the text starts with a mention bubble; that
                    // prefix is removed so only the typed words are checked and sent. Example:
                    // "Ana hello" with end 4 becomes "hello".
                    int endedMention = this.view.getCommentWatcher().getMentionEnd();
                    if (endedMention > 0) {
                        text = text.substring(endedMention);
                    }

                    // Validation runs on the text without the mention, so an empty body with a
                    // mention and no media is rejected.
                    submitOk = this.checkStatus(this.activity,
                            text, this.view.getImagesLayout());

                    if (submitOk && this.commentLoader != null) {
                        ArrayList<Mention> mentions = null;
                        if (this.view.getCommentWatcher() != null) {
                            mentions = this.view.getCommentWatcher().getMentions();
                        }

                        // reply to the first mentioned comment, else to the parent comment
                        TagSuggestWatcher watcher = this.view.getCommentWatcher();
                        Long mentionId;
                        if (watcher.editText != null) {
                            Editable editable = watcher.editText.getText();
                            CommentImageSpan[] spans = editable.getSpans(0, editable.length(),
                                    CommentImageSpan.class);
                            if (spans != null && spans.length > 0) {
                                mentionId = spans[0].commentId;
                            } else {
                                mentionId = null;
                            }
                        } else {
                            mentionId = null;
                        }
                        Long commentId = mentionId == null ? parentComment.id : mentionId;

                        ArrayList<AudioAttachment> audios =
                                new ArrayList<AudioAttachment>();
                        // The audio list also carries the video media ids from the layout, while
                        // the video items go separately in the last argument.
                        audios.addAll(AudioUtils.getAudioIds(this.view.getImagesLayout()));
                        audios.addAll(VideoAttachHelper.collectVideoMediaIds(this.view.getImagesLayout()));
                        ArrayList<VideoMedia> videos =
                                VideoAttachHelper.collectVideoItems(this.view.getImagesLayout());

                        this.commentLoader.sendComment(commentId,
                                this.view.getCommentType(), text,
                                ImagePicker.collectImageIds(this.view.getImagesLayout()),
                                mentions, audios, videos);
                    }
                }
                break;
            case R.id.btnReturn:
                dismissOrConfirmExit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepare() {
        // Called when the screen is ready; it only binds ads.
        refresh();
    }

    @Override
    public void refresh() {
        // Binds the in-list, top and bottom ad slots; skipped for ads posts, as pause is.
        if (this.view != null && activity != null && !isAdsPost) {
            AdsListAdapter.bindAdsToList(activity, view.getListView(), null,
                    AdsManager.LIST_AD_ID, adHeight);
            AdsListAdapter.bindAds(activity, view.getAdsTopView(), null,
                    AdsManager.TOP_AD_ID);
            AdsListAdapter.bindAds(activity, view.getAdsBottomView(), null,
                    AdsManager.BOTTOM_AD_ID);
        }
    }


    /**
     * Back handling steps one layer at a time. First an open mention popup is closed. Then the top
     * fragment is popped. Then an open gallery overlay, full-screen video or YouTube player is
     * closed. Only then is the screen left.
     */
    private void dismissOrConfirmExit() {
        if (this.activity != null) {
            if (this.view != null &&
                    this.view.getCommentWatcher() != null &&
                    this.view.getCommentWatcher().isPopupShowing()) {
                this.view.getCommentWatcher().dismissPopup();
            } else if (this.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                this.activity.getSupportFragmentManager().popBackStack();
            } else {
                // The activity gets the first chance to consume the press; the screen only closes,
                // or asks, when it declines.
                if (!this.activity.handleBackPress() && this.view != null) {
                    // Closes at once when the trimmed text is empty and no media rows exist;
                    // otherwise the user must confirm discarding the draft.
                    if (this.view.getCommentText().trim().isEmpty() &&
                            (this.view.getImagesLayout() == null ||
                                    this.view.getImagesLayout().getChildCount() <= 0)) {
                        if (this.view != null) {
                            this.view.close();
                        }
                    } else {
                        DialogUtils.createConfirmDialog(this.activity,
                                true,
                                this.activity.getString(R.string.discard_edit_comment) + "?",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (SubCommentPresenter.this.view != null) {
                                            SubCommentPresenter.this.view.close();
                                        }
                                    }
                                }).show();
                    }
                }
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK or RESULT_CANCELED, and request codes not listed, are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 1:
                    if (this.activity != null && this.view != null) {
                        // Request codes 0 and 1 go to the attachment row of the reply being
                        // written, together with the media buttons it updates.
                        ImagePicker.addImageToGroupWithCounter(this.activity, requestCode, data,
                                this.view.getImagesLayout(), this.view.getMediaButtons(), this);
                    }
                    break;
                case 6001:
                    if (this.activity != null && this.view != null) {
                        // 6001 puts the image into the activity's top and bottom views instead of
                        // the reply's images layout.
                        ImagePicker.addCommentImageWithCounter(this.activity, requestCode, data,
                                this.activity.getTopView(), this.activity.getBottomView(), this);
                    }
                    break;
                case 12001:
                    VideoAttachHelper.deliverVideoFromIntent(data, this);
                    break;
                case 12003:
                case 12004:
                    VideoAttachHelper.onVideoPicked(null, this.activity, data);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 12003:
                    // On API 23 and later a cancelled 12003 result shows the camera-video
                    // permission toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AppUtils.showToast(this.activity,
                                R.string.permission_camera_video);
                    }
                    break;
            }
        }
    }

    /**
     * Restarts paging: a new openedAt makes in-flight responses stale, the list shrinks back to
     * the top comment, and the footer is re-enabled. It loads nothing itself. When either the
     * footer or the adapter is missing, nothing changes, not even the token.
     */
    private void resetLoadMore() {
        if (this.loadMoreView != null && this.adapter != null) {
            openedAt = System.currentTimeMillis();
            this.loadMoreView.setText(R.string.load_more);
            this.loadMoreView.setVisibility(View.VISIBLE);
            this.loadMoreView.setClickable(true);
            this.adapter.comments.clear();
            this.adapter.comments.add(this.adapter.topComment);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSendStarted() {
        if (this.activity != null) {
            this.activity.showProgress(this.activity.getString(R.string.posting_comment) + "...", false);
        }
    }

    @Override
    public void onCommentSent() {
        if (this.activity != null) {
            this.activity.hideProgress();
            PostTypeUtils.saveLastCommentTime(this.activity);
            if (this.view != null) {
                this.view.clearComment();
                this.view.clearImages();
            }
            AppUtils.showToast(this.activity, R.string.comment_posted);

            if (this.adapter != null) {
                // The top row's reply count takes the new reply.
                Comment top = this.adapter.topComment;
                // A null count counts as 0, so the first reply makes it 1; a count of 4 becomes 5.
                top.branch_comment_count = (top.branch_comment_count == null ? 0 : top.branch_comment_count) + 1;
                // In descending order the new reply would sit at the top, so the list is reset; in
                // ascending order it follows the last row and is fetched next.
                if (!this.adapter.sortAscending) {
                    resetLoadMore();
                } else {
                    loadMoreView.setText(R.string.loading);
                    loadMoreView.setVisibility(View.VISIBLE);
                    loadMoreView.setClickable(true);
                    // Runs the footer's click listener, which with replies present requests the
                    // ones after the last id, so the new reply is appended.
                    loadMoreView.performClick();
                }
            }
        }
    }

    @Override
    public void onSendFailed(HttpResponse response, JSONObject result) {
        if (this.activity != null) {
            this.activity.hideProgress();
            // A null result from handleErrorResponse makes the generic toast the fallback.
            if (AppUtils.handleErrorResponse(this.activity, response, result) == null) {
                AppUtils.showToast(this.activity, R.string.unable_to_comment);
            }
        }
    }

    @Override
    public void onOffsetLoadStarted(long requestToken) {
        // Page and offset loads share one set of handlers; the page-loaded path also preloads ads.
        onPageLoadStarted(requestToken);
    }

    @Override
    public void onPageLoaded(List<Comment> comments, long requestToken) {
        onOffsetLoaded(comments, requestToken);
        AdsManager.preloadAds(this.activity);
    }

    @Override
    public void onPageLoadFailed(long requestToken) {
        onOffsetLoadFailed(requestToken);
    }

    @Override
    public void onPageLoadStarted(long requestToken) {
        if (loadMoreView != null && this.activity != null
                && isCurrentRequest(requestToken)) {
            loadMoreView.setText(this.activity.getString(R.string.loading));
        }
    }

    @Override
    public void onOffsetLoaded(List<Comment> comments, long requestToken) {
        // The whole answer, list rows and footer state alike, is ignored when its token is stale.
        if (isCurrentRequest(requestToken)) {
            if (this.activity != null && loadMoreView != null) {
                // An empty answer leaves the footer at "no more" and unclickable until
                // resetLoadMore enables it again.
                if (comments.isEmpty()) {
                    loadMoreView.setText(this.activity.getString(R.string.no_more));
                    loadMoreView.setClickable(false);
                } else {
                    loadMoreView.setText(this.activity.getString(R.string.load_more));
                    loadMoreView.setClickable(true);
                }
            }

            if (!comments.isEmpty() && this.adapter != null) {
                // New rows are appended after the existing ones and never merged, so a repeated
                // answer would add its rows twice.
                this.adapter.comments.addAll(comments);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onOffsetLoadFailed(long requestToken) {
        if (loadMoreView != null && this.activity != null
                && isCurrentRequest(requestToken)) {
            // Re-enables the footer; the next tap recomputes forward or reverse from the rows then
            // loaded.
            loadMoreView.setText(this.activity.getString(R.string.retry));
            loadMoreView.setClickable(true);
        }
    }

    @Override
    public void onSortOrderChanged() {
        resetLoadMore();
    }

    // responses of older requests are ignored
    private boolean isCurrentRequest(long requestToken) {
        return requestToken == openedAt;
    }

    @Override
    public void onCommentButtonClicked() {
        if (this.view != null) {
            this.view.showKeyboard();
        }
    }

    /**
     * Sets the mention bubble at the start of the draft. Tapping reply on the comment already
     * mentioned only shows the keyboard; another comment replaces the old bubble.
     */
    @Override
    public void onReplyTo(Comment comment) {
        if (this.view != null) {
            CommentImageSpan mentionSpan = this.view.getMentionSpan();
            if (mentionSpan != null) {
                if (comment.id.equals(mentionSpan.commentId)) {
                    this.view.showKeyboard();
                } else {
                    this.view.getCommentWatcher().removeMention(mentionSpan);
                    String name = nameFor(comment);
                    this.insertMentionSpan(this.view.getCommentEditText(),
                            this.view.getCommentWatcher(), comment.id, name,
                            activity.getResources().getInteger(R.integer.max_length_comment));
                    this.view.showKeyboard();
                    // Places the cursor after the name and its space; example: "Ana" gives "Ana "
                    // and position 4 when the text is at least 4 long, otherwise 3 if only the
                    // name fits.
                    if (name.length() + 1 <= this.view.getCommentEditText().length()) {
                        this.view.setCursorPosition(name.length() + 1);
                    } else if (name.length() <= this.view.getCommentEditText().length()) {
                        this.view.setCursorPosition(name.length());
                    }
                }
            } else {
                String name = nameFor(comment);
                this.insertMentionSpan(this.view.getCommentEditText(),
                        this.view.getCommentWatcher(), comment.id, name,
                        activity.getResources().getInteger(R.integer.max_length_comment));
                this.view.showKeyboard();
                if (name.length() + 1 <= this.view.getCommentEditText().length()) {
                    this.view.setCursorPosition(name.length() + 1);
                } else if (name.length() <= this.view.getCommentEditText().length()) {
                    this.view.setCursorPosition(name.length());
                }
            }
        }
    }

    /**
     * Comments without a name get the post-owner label when is_post_owner is true, otherwise the
     * secret-comment label.
     */
    private String nameFor(Comment comment) {
        return comment.name != null ? comment.name :
                (comment.is_post_owner != null && comment.is_post_owner) ?
                        activity.getString(R.string.name_for_post_owner) :
                        activity.getString(R.string.name_for_secret_comment);
    }

    @Override
    public void handleEvent(TimedFlag flag) {
        if (this.adapter != null) {
            for (Comment aComment : this.adapter.comments) {
                if (aComment != null && aComment.id != null &&
                        aComment.id.equals(flag.commentId)) {
                    aComment.like_count = flag.likeCount;
                    aComment.is_like = flag.liked;
                    this.adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onCommentDeleted(long contentId) {
        if (view != null && parentComment != null &&
                parentComment.id.longValue() == contentId) {
            this.view.finishWithResult();
        } else {
            this.resetLoadMore();
        }
    }

    @Override
    public void onCommentEdited(long contentId) {
        this.onCommentDeleted(contentId);
    }

    @Override
    public long getPostId() {
        // -1 when there is no parent.
        return parentComment != null ? parentComment.post_id.longValue() : -1;
    }


    @Override
    public void pause() {
        if (this.view != null && !isAdsPost) {
            AdsListAdapter.pauseAdsInList(this.view.getListView());
            AdsListAdapter.pauseAds(this.view.getAdsTopView());
            AdsListAdapter.pauseAds(this.view.getAdsBottomView());
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides: no text and no media, images not
     * loaded, videos not uploaded, text longer than the max_length_comment integer, then
     * canPublishComment, which fails without a toast here. Text one character over the limit fails
     * with an "at most N letters" toast.
     */
    private boolean checkStatus(Context ctx, String text, ViewGroup imageGroup) {
        boolean result = true;

        if (text.trim().isEmpty() && imageGroup.getChildCount() <= 0) {
            AppUtils.showToast(ctx, R.string.at_least_one_word_or_one_pic);
            result = false;
        } else if (!ImageUtils.allImagesLoaded(imageGroup)) {
            AppUtils.showToast(ctx, R.string.image_uploading_or_failed);
            result = false;
        } else if (!VideoAttachHelper.allVideosUploaded(imageGroup)) {
            AppUtils.showToast(ctx, R.string.video_uploading_or_failed);
            result = false;
        } else if (ctx != null && text.length() > ctx.getResources().getInteger(R.integer.max_length_comment)) {
            AppUtils.showToastText(ctx, ctx.getString(R.string.at_most) + " " +
                    ctx.getResources().getInteger(R.integer.max_length_comment) + " " +
                    ctx.getString(R.string.letters));
            result = false;
        } else if (!PostTypeUtils.canPublishComment(ctx)) {
            result = false;
        }

        return result;
    }

    private CommentImageSpan insertMentionSpan(EditText editText, TagSuggestWatcher watcher, long commentId, String name, int maxLength) {
        String mention = name + " ";
        // The watcher is detached so these programmatic edits do not start tag suggestions; it is
        // attached again at the end.
        editText.removeTextChangedListener(watcher);

        // update text content
        SpannableStringBuilder ssb = (SpannableStringBuilder) editText.getText();
        // Trims the end of the draft so that adding the mention stays within maxLength. Example:
        // limit 10, draft of 8 chars, mention "Ana " of 4 gives 2 over; the last 2 chars go,
        // leaving 6 + 4 = 10.
        int exceeded = ssb.length() + mention.length() - maxLength;
        if (exceeded > 0) {
            // cut the end of the text so the mention fits
            ssb.delete(ssb.length() - exceeded, ssb.length());
        }
        ssb.insert(0, mention);

        // render the name as a bubble span
        TextView temp = new TextView(this.activity);
        temp.setPadding(12, 2, 12, 2);
        temp.setText(name);
        temp.setTextColor(activity.getResources().getColor(R.color.style_white));
        temp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        temp.setBackgroundResource(R.drawable.bubble);
        int measured = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        temp.measure(measured, measured);
        temp.layout(0, 0, temp.getMeasuredWidth(), temp.getMeasuredHeight());
        temp.setDrawingCacheEnabled(true);
        Resources resources = activity.getResources();
        Bitmap bitmap = temp.getDrawingCache();
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        CommentImageSpan span = new CommentImageSpan(drawable, commentId, name);
        // The span covers only the name, not the trailing space, so typing after the space stays
        // plain text.
        ssb.setSpan(span, 0, 0 + name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The selection is read before setText so it can be restored after the text is replaced.
        int cursor = editText.getSelectionStart();
        editText.setText(ssb);
        editText.setSelection(cursor);
        editText.addTextChangedListener(watcher);
        return span;
    }

    @Override
    public void onAudioPreUploadStart(String info) {
        // Each audio stage relabels the row found by its info string; only the success callbacks
        // start the next stage.
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(),
                this.activity.getString(R.string.audio_preparing));
    }

    /**
     * Marks the audio as prepared and starts its upload.
     */
    @Override
    public void onAudioPreUploadSuccess(RecordingState recordingState, String audioId,
                          String userId, String voice, String type) {
        String message = this.activity.getString(R.string.audio_prepared);
        AudioUtils.updateUploadProgress(recordingState.fileName, this.view.getImagesLayout(), message);
        if (audioPresenter != null) {
            this.audioPresenter.uploadFile(recordingState, audioId, userId, voice, type);
        }
    }

    @Override
    public void onAudioPreUploadError(String info) {
        String message = this.activity.getString(R.string.audio_prepare_failed);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onAudioUploadStart(String info) {
        String message = this.activity.getString(R.string.audio_uploading);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onAudioUploadSuccess(RecordingState recordingState, String postId,
                                  String userId, String replyId, String type) {
        String message = this.activity.getString(R.string.audio_uploaded);
        // After the upload, finishUpload runs the post-upload stage, whose results arrive in the
        // onAudioPostUpload callbacks.
        AudioUtils.updateUploadProgress(recordingState.fileName, this.view.getImagesLayout(), message);
        if (this.audioPresenter != null) {
            this.audioPresenter.finishUpload(recordingState, postId, userId, replyId);
        }
    }

    @Override
    public void onAudioUploadError(String info) {
        String message = this.activity.getString(R.string.audio_upload_failed);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onAudioPostUploadStart(String info) {
        String message = this.activity.getString(R.string.audio_post_uploading);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onAudioPostUploadSuccess(String info) {
        String message = this.activity.getString(R.string.media_upload_done);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onAudioPostUploadError(String info) {
        String message = this.activity.getString(R.string.audio_post_upload_failed);
        AudioUtils.updateUploadProgress(info, this.view.getImagesLayout(), message);
    }

    @Override
    public void onViewReady() {
    }

    @Override
    public void onAudioDeleted(String filePath) {
        // Steps back one layer before removing the audio row and bringing back the media buttons.
        dismissOrConfirmExit();
        AudioUtils.removeAudio(this.view.getImagesLayout(), filePath, this.view.getMediaButtons());
    }

    @Override
    public void onAudioSelected(String filePath) {
        // Opens the recorder with mode 1 and the chosen file; the audio button opens it with 0 and
        // no file.
        AudioPickerDialog.showRecorderFragment(this.activity, this.activity.getSupportFragmentManager(),
                1, filePath);
    }

    @Override
    public void onAudioSaved(String filePath) {
        // A CommentFragment found on the back stack takes the audio; otherwise it is attached
        // here, but only with a network connection.
        if (findPostFragment() != null) {
            findPostFragment().onAudioSaved(filePath);
        } else if (AppUtils.checkNetwork(this.activity)) {
            dismissOrConfirmExit();
            // The new row starts uploading through audioPresenter, whose stages report back to the
            // audio callbacks above.
            AudioUtils.addUploadingAudio(this.activity, filePath, this.view.getImagesLayout(), true, this.view.getMediaButtons(), this, this.audioPresenter);
        } else {
            AppUtils.showToast(this.activity, R.string.error_no_network);
        }
    }

    @Override
    public void onStopRecording() {
    }

    @Override
    public void onRecordingDiscarded() {
    }

    /**
     * The fragment is searched only when the back stack has more than one entry, and is matched by
     * its class-name tag.
     */
    private CommentFragment findPostFragment() {
        if (this.activity != null && this.activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            android.support.v4.app.Fragment prev = this.activity.getSupportFragmentManager().
                    findFragmentByTag(CommentFragment.class.getName());
            return prev instanceof CommentFragment ? (CommentFragment) prev : null;
        }
        return null;
    }

    @Override
    public void onVideoSelected(String path) {
        VideoAttachHelper.openVideoPreview(this.activity, path);
    }

    @Override
    public void onVideoReady(String path, String thumbPath) {
        // Adds the video row with the video uploader, whose stages report back to the callbacks
        // below.
        VideoAttachHelper.addVideoFromPath(this.activity, path, thumbPath,
                this.view.getImagesLayout(), true,
                this.view.getMediaButtons(), this, this.videoPresenter);
    }

    @Override
    public void onPreUploadStart(String videoPath) {
        // The video stages use the same labels as audio for preparing, prepared and post-upload;
        // only the upload and done texts are specific to video.
        String message = this.activity.getString(R.string.audio_preparing);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onPreUploadSuccess(VideoFile media, String postId, String userId,
                                   String replyId, String type) {
        String message = this.activity.getString(R.string.audio_prepared);
        VideoAttachHelper.updateUploadProgress(media.path, this.view.getImagesLayout(), message);
        // A prepared video moves on to the file upload; a successful upload then moves on to
        // postUploadMedia.
        if (videoPresenter != null) {
            this.videoPresenter.uploadVideoFile(media, postId, userId, replyId, type);
        }
    }

    @Override
    public void onPreUploadError(String videoPath) {
        String message = this.activity.getString(R.string.audio_prepare_failed);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onUploadStart(String videoPath) {
        String message = this.activity.getString(R.string.video_uploading);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onUploadSuccess(VideoFile media, String postId, String userId, String replyId) {
        String message = this.activity.getString(R.string.video_upload_done);
        VideoAttachHelper.updateUploadProgress(media.path, this.view.getImagesLayout(), message);
        if (videoPresenter != null) {
            videoPresenter.postUploadMedia(media, postId, userId, replyId);
        }
    }

    @Override
    public void onUploadError(String videoPath) {
        String message = this.activity.getString(R.string.vidoe_upload_fail);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onPostUploadStart(String videoPath) {
        String message = this.activity.getString(R.string.audio_post_uploading);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onPostUploadSuccess(String videoPath) {
        String message = this.activity.getString(R.string.media_upload_done);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onPostUploadError(String videoPath) {
        String message = this.activity.getString(R.string.audio_post_upload_failed);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public boolean isToggled() {
        return mediaBusy;
    }

    @Override
    public void onToggle(boolean value) {
        mediaBusy = value;
    }

    @Override
    public void onImageUploadStart(String videoPath) {
        // Cover-image stages relabel the same video row, found by its path.
        String message = this.activity.getString(R.string.video_cover);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onImageUploadSuccess(String videoPath) {
        String message = this.activity.getString(R.string.media_upload_done);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }

    @Override
    public void onImageUploadError(String videoPath) {
        String message = this.activity.getString(R.string.audio_post_upload_failed);
        VideoAttachHelper.updateUploadProgress(videoPath, this.view.getImagesLayout(), message);
    }
}
