/*
 * Builds the reply screen for one post and hands almost every decision to a SubCommentPresenter.
 * The presenter is created at the end of onCreate and is given this activity as its
 * SubCommentView, so it can read and change the composer, images, list and banners. Lifecycle
 * calls, clicks, activity results and event-bus events pass through to it, each behind a null
 * check. The secret-or-social choice lives in secretMode, which only setSecret writes. That value
 * is saved on recreation, held in secretFlag until initTopComment runs, and then wins over the
 * defaults chosen there. Registration with the default EventBus starts in onCreate and ends in
 * onDestroy.
 */
package es.fenralio.schoolmates.main.comment.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.comment.CommentImageSpan;
import es.fenralio.schoolmates.main.comment.presenter.CommentPresenter;
import es.fenralio.schoolmates.main.comment.presenter.SubCommentPresenter;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.post.Dimensioned;
import es.fenralio.schoolmates.main.post.PostFinishedListener;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.TagSuggestWatcher;
import es.fenralio.schoolmates.model2.Sentinel;
import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.utils.ImagePicker;

public class SubCommentActivity extends CommentBase implements SubCommentView,
        GalleryCallbacks,
        PostFinishedListener,
        Dimensioned {
    /**
     * Bundle key under which onSaveInstanceState stores secretMode and onCreate reads it back into
     * secretFlag.
     */
    private final String keyType = "KEY_TYPE";
    private ViewGroup mediaButtons;
    private ImageButton audioButton;
    private ImageButton videoButton;
    private ImageButton galleryButton;
    private ImageButton cameraButton;
    private EditText commentEditText;
    private TagSuggestWatcher commentWatcher;
    private ViewGroup imagesLayout;
    /**
     * Current comment type, true for secret. Only setSecret writes it; isSecret returns it and
     * onSaveInstanceState saves it.
     */
    private boolean secretMode;
    private ListView listView;

    private View adsTopView;
    private View adsBottomView;
    private View buttonsLayout;
    private View returnButton;
    private View typeLayout;
    private ImageButton secretButton;
    private ImageButton socialButton;
    private ImageButton submitButton;
    private TextView screenTitle;
    /**
     * Null means there was no saved state. Otherwise it holds the restored type, which
     * initTopComment applies after its own defaults so the user's earlier choice survives
     * recreation.
     */
    private Boolean secretFlag = null;

    private View rootView;
    /**
     * Assigned only near the end of onCreate, so every method that forwards to it checks for null
     * first.
     */
    public CommentPresenter presenter;
    private View menuBar;
    /**
     * Read from the KEY_IS_ADS_POST extra and false when the extra is absent; when true, no
     * banners are loaded.
     */
    private boolean isAdsPost = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        this.setContentView(R.layout.activity_sub_comment);

        rootView = findViewById(R.id.root);

        adsTopView = findViewById(R.id.adsTop);
        adsBottomView = findViewById(R.id.adsBottom);

        // Both banner views start hidden, and they stay hidden when an ads post skips loading
        // below.
        adsTopView.setVisibility(View.GONE);
        adsBottomView.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("KEY_IS_ADS_POST")) {
                isAdsPost = intent.getBooleanExtra("KEY_IS_ADS_POST", false);
            }
        }
        // Ads
        if (!isAdsPost) {
            AdsManager.loadBanners(this, adsTopView, adsBottomView, R.string.adUnit_sub_comment);
        }

        screenTitle = (TextView) findViewById(R.id.txtTitle);
        menuBar = findViewById(R.id.layoutMenuBar);

        // controlsOverlay, viewPager and titleText are not declared in this class, so these
        // assignments fill fields inherited from CommentBase.
        controlsOverlay = (FrameLayout) findViewById(R.id.layoutDetail);
        viewPager = (ViewPager) findViewById(R.id.viewPagerGallery);
        titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);
        commentEditText = (EditText) findViewById(R.id.txtCommentMessage);
        submitButton = (ImageButton) findViewById(R.id.btnCommentSubmit);
        typeLayout = findViewById(R.id.layoutType);
        secretButton = (ImageButton) findViewById(R.id.btnCommentSecret);
        socialButton = (ImageButton) findViewById(R.id.btnCommentSocial);
        imagesLayout = (ViewGroup) findViewById(R.id.layoutImages);
        listView = (ListView) findViewById(R.id.listView);
        buttonsLayout = findViewById(R.id.layoutButtons);
        mediaButtons = (ViewGroup) this.findViewById(R.id.mediaButtons);

        audioButton = (ImageButton) findViewById(R.id.btnAudio);
        videoButton = (ImageButton) findViewById(R.id.btnVideo);
        // The video button is made visible in code whatever the layout sets.
        videoButton.setVisibility(View.VISIBLE);
        cameraButton = (ImageButton) findViewById(R.id.btnCamera);
        galleryButton = (ImageButton) findViewById(R.id.btnGallery);
        returnButton = findViewById(R.id.btnReturn);
        // Focus goes to the composer as soon as the screen is built.
        commentEditText.requestFocus();
        // The watcher is handed the composer and the root view, with the maximum comment length
        // taken from resources. It is attached as a text listener just below and is returned to
        // callers by getCommentWatcher.
        commentWatcher = new TagSuggestWatcher(this, commentEditText, rootView, this,
                getResources().getInteger(R.integer.max_length_comment));

        commentEditText.addTextChangedListener(commentWatcher);

        // The restored type is only stored here, not applied. setSecret also restyles the buttons,
        // and initTopComment applies secretFlag last, after setting its defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyType)) {
                secretFlag = savedInstanceState.getBoolean(keyType);
            }
        }

        // Built after every view field has been looked up and secretFlag restored, so any view
        // call the presenter makes finds them in place.
        presenter = new SubCommentPresenter(this, getIntent(), this);

        // Enables the onEvent handlers below for Vacant, TimedFlag and Sentinel; onDestroy
        // unregisters this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            // onPrepare runs on every resume, not just the first one.
            presenter.onPrepare();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back only leaves the screen if the presenter
        // calls close or finishWithResult.
        if (presenter != null) {
            presenter.handleBack();
        }
    }

    @Override
    public final void showTitle(final String text) {
        if (screenTitle != null) {
            screenTitle.setText(text);
        }
    }

    @Override
    public final void close() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // CommentBase handles the click first, then the presenter sees the same view.
        super.onClick(v);
        if (presenter != null) {
            presenter.onClick(v);
        }
    }

    @Override
    public final void onFinished() {
    }


    @Override
    public final void onRecordingCancelled() {
        if (presenter != null) {
            presenter.onRecordingCancelled();
        }
    }

    @Override
    public final void onDeleteImage(String filePath) {
        if (presenter != null) {
            presenter.onDeleteImage(filePath);
        }
    }

    @Override
    public final void showImage(String imagePath) {
        if (presenter != null) {
            presenter.showImage(imagePath);
        }
    }


    @Override
    public final void showControls() {
    }

    @Override
    public final void hideControls() {
    }

    /**
     * location[1] is the root's y offset in the window; for example, a root at y=120 gives 120
     * here.
     */
    @Override
    public final int getRootTopInWindow() {
        int location[] = new int[2];
        rootView.getLocationInWindow(location);
        return location[1];
    }

    @Override
    public final int getRootBottomInWindow() {
        // Adds the root's height to its window y, so a root at y=120 that is 800 tall gives 920.
        int location[] = new int[2];
        rootView.getLocationInWindow(location);
        return location[1] + rootView.getHeight();
    }


    @Override
    public final ListView getListView() {
        return listView;
    }

    @Override
    public final void onCommentDeleted(final long commentId) {
        if (presenter != null) {
            presenter.onCommentDeleted(commentId);
        }
    }

    @Override
    public final void onCommentEdited(long commentId) {
        if (presenter != null) {
            presenter.onCommentEdited(commentId);
        }
    }

    /**
     * A secret post's owner defaults to secret; every other case defaults to social. The type
     * controls show for the post owner, and also for friends on a post that is not secret. A
     * restored secretFlag wins over all of these.
     */
    @Override
    public final void initTopComment(final boolean isSecretPost, final boolean isPostOwner,
                                     final boolean areFriends) {

        if (isSecretPost) {

            if (isPostOwner) {
                secretButton.setVisibility(View.VISIBLE);
                socialButton.setVisibility(View.VISIBLE);
                typeLayout.setVisibility(View.VISIBLE);
                setSecret(true);
            } else {
                secretButton.setVisibility(View.GONE);
                socialButton.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                setSecret(false);
            }
        } else {
            if (isPostOwner || areFriends) {
                secretButton.setVisibility(View.VISIBLE);
                socialButton.setVisibility(View.VISIBLE);
                typeLayout.setVisibility(View.VISIBLE);
                setSecret(false);
            } else {
                secretButton.setVisibility(View.GONE);
                socialButton.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                setSecret(false);
            }
        }

        // The restored value is applied after the branches above so it overrides their defaults;
        // the visibility they chose is kept.
        if (secretFlag != null) {
            setSecret(secretFlag.booleanValue());
        }
    }

    @Override
    public final TagSuggestWatcher getCommentWatcher() {
        return commentWatcher;
    }

    @Override
    public final boolean isSecret() {
        return secretMode;
    }

    @Override
    public final void setSecret(final boolean flag) {
        // Stores the type and then restyles the screen to match: gray backgrounds and the secret
        // send icon when true, blue and the social icon when false. Both type buttons and
        // typeLayout get the same selected state.
        secretMode = flag;
        secretButton.setSelected(flag);
        socialButton.setSelected(flag);
        typeLayout.setSelected(flag);
        audioButton.setBackgroundResource(flag ? R.drawable.simple_gray_bg_state : R.drawable.simple_blue_bg_state);
        videoButton.setBackgroundResource(flag ? R.drawable.simple_gray_bg_state : R.drawable.simple_blue_bg_state);
        cameraButton.setBackgroundResource(flag ? R.drawable.simple_gray_bg_state : R.drawable.simple_blue_bg_state);
        galleryButton.setBackgroundResource(flag ? R.drawable.simple_gray_bg_state : R.drawable.simple_blue_bg_state);
        submitButton.setImageResource(flag ? R.drawable.ic_send_comment_secret : R.drawable.ic_send_comment_social);
        menuBar.setBackgroundColor(flag ? getResources().getColor(R.color.gray_500) : getResources().getColor(R.color.blue_500));
        buttonsLayout.setBackgroundColor(flag ? getResources().getColor(R.color.gray_500) : getResources().getColor(R.color.blue_500));
        // Uses the same mapping as the lines above, with the condition written negated: social
        // gets blue and secret gets gray.
        returnButton.setBackgroundResource(!flag ? R.drawable.simple_blue_bg_state : R.drawable.simple_gray_bg_state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under keyType and read back in onCreate into secretFlag, which initTopComment then
        // applies.
        outState.putBoolean(keyType, secretMode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (presenter != null) {
            presenter.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any Vacant event closes the screen without setting a result, unlike finishWithResult.
     */
    public void onEvent(Vacant event) {
        finish();
    }

    @Override
    public void onDestroy() {
        // Unregisters before the activity is torn down so bus events stop reaching it, then
        // cancels uploads belonging to the image views in imagesLayout.
        EventBus.getDefault().unregister(this);
        ImagePicker.cancelUploadsInGroup(imagesLayout);
        super.onDestroy();
    }

    @Override
    public final String getCommentText() {
        // Returns an empty string, never null, when the composer is missing.
        return commentEditText != null ? commentEditText.getText().toString() : "";
    }


    @Override
    public final ViewGroup getContentLayout() {
        return (ViewGroup) rootView;
    }

    @Override
    public final ViewGroup getDetailLayout() {
        return controlsOverlay;
    }

    @Override
    public final ViewGroup getImagesLayout() {
        return imagesLayout;
    }

    @Override
    public final String getCommentType() {
        // The type name comes from the secret button's selected state, which setSecret keeps equal
        // to secretMode. The result is null only when the button was never found.
        return secretButton != null ? PostTypeUtils.postTypeName(secretButton.isSelected()) : null;
    }

    @Override
    public final void showMediaButtons() {
        if (mediaButtons != null) {
            mediaButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void clearComment() {
        if (commentEditText != null) {
            commentEditText.setText("");
        }
    }

    @Override
    public final void showKeyboard() {
        if (commentEditText != null) {
            // Focus is enabled before requestFocus, the cursor is moved to the end of the text,
            // and only then is the soft keyboard requested with SHOW_IMPLICIT.
            commentEditText.setFocusableInTouchMode(true);
            commentEditText.setFocusable(true);
            commentEditText.requestFocus();
            commentEditText.setSelection(commentEditText.length());
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public final void clearImages() {
        if (imagesLayout != null) {
            // Removing the attached image views is followed by showing the media buttons again, so
            // the user can pick new media.
            imagesLayout.removeAllViews();
        }
        showMediaButtons();
    }

    @Override
    public final CommentImageSpan getMentionSpan() {
        if (commentEditText != null) {
            final Editable editable = commentEditText.getText();
            // Returns the first CommentImageSpan in the array getSpans gives that still covers
            // text. A span spanning 0 to 5 is returned, while one whose start and end are both 3
            // is skipped; null is returned when none qualifies.
            final CommentImageSpan[] comments =
                    editable.getSpans(0, commentEditText.length(), CommentImageSpan.class);
            if (comments != null && comments.length > 0) {
                for (final CommentImageSpan comment : comments) {
                    final int start = editable.getSpanStart(comment);
                    final int end = editable.getSpanEnd(comment);
                    if (end > start) {
                        return comment;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final void setCursorPosition(final int position) {
        // A position past the text length is ignored. For example, with 4 characters, 4 places the
        // cursor at the end and 5 does nothing.
        if (commentEditText != null && position <= commentEditText.length()) {
            commentEditText.setSelection(position);
        }
    }

    @Override
    public final EditText getCommentEditText() {
        return commentEditText;
    }

    @Override
    public final ViewGroup getMediaButtons() {
        return mediaButtons;
    }

    @Override
    public final void finishWithResult() {
        // Sets RESULT_OK before finishing, whereas close only finishes.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public final View getAdsTopView() {
        return adsTopView;
    }

    @Override
    public final View getAdsBottomView() {
        return adsBottomView;
    }

    /**
     * Timed flags from the bus go straight to the presenter.
     */
    public void onEvent(final TimedFlag event) {
        if (presenter != null) {
            presenter.handleEvent(event);
        }
    }

    @Override
    public final long getPostId() {
        // Returns -1 when no presenter exists yet.
        return presenter != null ? presenter.getPostId() : -1;
    }

    @Override
    public void onPause() {
        // The presenter is paused before the activity's own onPause runs.
        if (presenter != null) {
            presenter.pause();
        }
        super.onPause();
    }

    /**
     * A Sentinel, posted once ads have loaded, binds them to the list and banners.
     */
    public void onEvent(Sentinel ev) {
        if (presenter != null) {
            presenter.refresh();
        }
    }
}
