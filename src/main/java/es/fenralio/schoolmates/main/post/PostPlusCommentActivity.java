/*
 * Shows one post above its comment list, with a composer at the bottom for writing a comment with
 * text, images, audio and video. onCreate takes a numeric id or a string key from the extras or
 * from a /post/<key> link path. loadPost then fetches the post over RPC, sets up the
 * anonymous/real-name toggle and builds the comment adapter inside an ads-aware adapter. Composer
 * attachments exist only as child views of imagesContainer; validateComment, the upload callbacks
 * and the reply_post request all read them from there. Event-bus handlers, registered in onCreate
 * and unregistered in onDestroy, close the screen or patch the shown post, and goBack handles
 * popups, the fragment back stack and the discard prompt in a fixed order.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.CommentOrderPrefs;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.ads.AdsManager;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.audio.view.contract.AudioView;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.model2.BoxedCount;
import es.fenralio.schoolmates.model2.BoxedValue;
import es.fenralio.schoolmates.model2.PostHolder;
import es.fenralio.schoolmates.model2.PostPosition;
import es.fenralio.schoolmates.model2.Sentinel;
import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.AdsListAdapter;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.ToggleCallback;
import es.fenralio.schoolmates.video.VideoAttachHelper;
import es.fenralio.schoolmates.video.callback.VideoListener;
import es.fenralio.schoolmates.video.callback.VideoUploadListener;
import es.fenralio.schoolmates.video.model.VideoMedia;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.upload.VideoAttachmentManager;
import es.fenralio.schoolmates.views.RecyclerHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the audio, gallery, video, toggle and comment-list callback interfaces so helpers and
 * child fragments can report back to this screen. Most audio callbacks are passed on to a
 * CommentFragment when getGalleryFragment finds one; otherwise they update this screen's own
 * composer.
 */
public class PostPlusCommentActivity extends CommentBase
		implements
		AudioRecorderView, AudioActionListener, GalleryCallbacks, PostFinishedListener, PostActionCallbacks, LoadCallback, Dimensioned, ToggleCallback, VideoListener, VideoUploadListener {

	/**
	 * Default for getLongExtra. A postId equal to this value counts as absent in the check in
	 * onCreate.
	 */
	private final long noPostId = -1L;
	private final String logTag = this.getClass().getSimpleName();
	/**
	 * Bundle key under which onSaveInstanceState stores the anonymous flag; onCreate reads it back
	 * into savedAnonymous.
	 */
	private final String keyType = "KEY_TYPE";
	public Post post;
	/**
	 * Boxed so that null can mean no id was given. For screens opened by key it stays null until
	 * loadPost copies the loaded post's id into it.
	 */
	Long postId;
	/**
	 * Taken from the SCROLL_TO_COMMENT extra, false when absent; onLoaded reads it to move the
	 * list to position 1 once data arrives.
	 */
	private boolean scrollToComment;
	private View menuBar;
	private View returnButton;
	private ImageButton audioButton, videoButton, submitButton, secretButton, socialButton;
	ImageButton cameraButton, galleryButton;
	private EditText commentInput;
	private View rootView;
	private TagSuggestWatcher commentWatcher;
	private ListView commentList;

	private View buttonsLayout, typeLayout;
	ViewGroup imagesContainer, mediaButtons;

	private View overlayView, progressView;
	private View retryButton;
	private View intermediateLayout;
	private AudioUploader audioController;
	private VideoAttachmentManager videoAttachmentManager;

	private boolean isOwner;
	private boolean isPostTypeSecret;
	private boolean anonymous;
	private AdsListAdapter adAwareAdapter;
	private View footerView;
	private View adsTop;
	private View adsBottom;
	private CommentAdapter commentAdapter;
	/**
	 * Value handed to AdsListAdapter for list ads. It starts at 5 and is replaced by
	 * computeAdsPerRow(this, 90) each time refreshCommentList runs, so a refreshAds call before
	 * the post loads uses 5.
	 */
	private int adHeight = 5;
	/**
	 * While true, banner and list ads are neither loaded nor bound. It is first read from the
	 * intent and then overwritten from the loaded post in refreshCommentList.
	 */
	private boolean isAdsPost;


    /**
     * Returns the id from the intent or, for screens opened by key, the id copied from the loaded
     * post.
     */
    @Override
    public final long getPostId() {
        return postId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logActivityName(this);
        // Subscribes the onEvent methods of this class; the matching unregister is in onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);
		setContentView(R.layout.activity_post_plus_comment);
		adsTop = findViewById(R.id.adsTop);
		adsBottom = findViewById(R.id.adsBottom);
		// Both banners start hidden, and loadBanners is asked to fill them only when the screen is
		// not for an ad post.
		adsTop.setVisibility(View.GONE);
		adsBottom.setVisibility(View.GONE);
		Intent intent = getIntent();
		// isAdsPost is read only together with a postId extra. Screens opened by link or key start
		// with false until refreshCommentList learns the real value.
		if (intent != null && intent.hasExtra("postId")) {
			isAdsPost = intent.getBooleanExtra("isAdsPost", false);
		}
		if (!isAdsPost) {
			AdsManager.loadBanners(this, adsTop, adsBottom, R.string.adUnit_comment);
		}

		((TextView)findViewById(R.id.txtTitle)).setText(getString(R.string.comment));

		rootView = findViewById(R.id.root);
		controlsOverlay = (FrameLayout)findViewById(R.id.layoutDetail);
		viewPager = (ViewPager)findViewById(R.id.viewPagerGallery);
		titleText = (TextView)findViewById(R.id.txtGalleryPageGuide);
		Log.d(logTag, "onCreate: " + savedInstanceState);

		// a check in case this activity was opened from a link
		Uri data = intent.getData();
		// Only a path of the form /post/<key> is accepted, so /post/abc123 gives the key abc123.
		// Any other path shows a toast and leaves postKey unset, and the screen then closes below
		// unless an extra supplies an id or key.
		if (data != null) {
			String path = data.getPath();
			// Makes goBack start the app's launch activity instead of only finishing.
			openedFromLink = true;

			if (path != null && path.startsWith("/post/")) {
				postKey = path.replaceFirst("/post/", "");
				Log.d(logTag, "postKey = " + postKey);
			} else {
				AppUtils.showToastText(this, "Invalid link");
			}
		}

		// Extras are read after the link, so a postKey extra replaces a key parsed from the link
		// path.
		if (intent.hasExtra("postId")) {
			postId = intent.getLongExtra("postId", noPostId);
		}
		if (intent.hasExtra("postKey")) {
			postKey = intent.getStringExtra("postKey");
		}
		if (intent.hasExtra("disableComment")) {
			boolean disableComment = intent.getBooleanExtra("disableComment", false);
			if (disableComment) {
				findViewById(R.id.layoutBottom).setVisibility(View.GONE);
			}
		}
		// Either a real id or a non-empty key is required. With neither, the screen shows an error
		// and finishes before any other views are wired, and no request is sent.
		if ((postId == null || postId.equals(noPostId)) && !hasPostKey()) {
			AppUtils.showToast(this, R.string.error_post_not_exists);
			finish();
			return;
		}
		// savedAnonymous keeps the mode chosen before recreation; loadPost applies it after the
		// defaults based on post type, so the user's choice survives a rotation.
		if (savedInstanceState != null && savedInstanceState.containsKey(keyType)) {
			savedAnonymous = savedInstanceState.getBoolean(keyType);
		}
		// Without the extra the flag is set to false explicitly, so onLoaded does not scroll.
		if (intent.hasExtra("SCROLL_TO_COMMENT")) {
			scrollToComment = intent.getBooleanExtra("SCROLL_TO_COMMENT", false);
		} else {
			scrollToComment = false;
		}

		// These four views are switched together by applyVisibilityState in loadPost to show the
		// loading, failed or loaded state.
		intermediateLayout = findViewById(R.id.layout_intermediate);
		overlayView = findViewById(R.id.imgOverlay);
		progressView = findViewById(R.id.progWait);

		retryButton = findViewById(R.id.btnRetry);
		// Retry loads the post again only when the network is available; otherwise it only shows a
		// toast.
		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppUtils.checkNetwork(PostPlusCommentActivity.this)) {
					loadPost();
				} else {
					AppUtils.showToast(PostPlusCommentActivity.this, R.string.error_no_network);
				}
			}
		});
		menuBar = findViewById(R.id.layoutMenuBar);
		controlsOverlay = (FrameLayout)findViewById(R.id.layoutDetail);
		viewPager = (ViewPager)findViewById(R.id.viewPagerGallery);
		titleText = (TextView) findViewById(R.id.txtGalleryPageGuide);

		// comment views
		commentInput = (EditText) findViewById(R.id.txtCommentMessage);
		submitButton = (ImageButton) findViewById(R.id.btnCommentSubmit);

		typeLayout = findViewById(R.id.layoutType);
        secretButton = (ImageButton) findViewById(R.id.btnCommentSecret);
        socialButton = (ImageButton) findViewById(R.id.btnCommentSocial);

		imagesContainer = (ViewGroup) findViewById(R.id.layoutImages);
		commentList = (ListView) findViewById(R.id.listView);
		buttonsLayout = findViewById(R.id.layoutButtons);
		mediaButtons = (ViewGroup) findViewById(R.id.mediaButtons);
		audioButton = (ImageButton) findViewById(R.id.btnAudio);
		videoButton = (ImageButton) findViewById(R.id.btnVideo);
		videoButton.setVisibility(View.VISIBLE);
		cameraButton = (ImageButton) findViewById(R.id.btnCamera);
		galleryButton = (ImageButton) findViewById(R.id.btnGallery);
		returnButton = findViewById(R.id.btnReturn);

		// Both helpers are given this activity. The upload callbacks further down move each upload
		// to its next stage by calling uploadFile/finishUpload and uploadVideoFile/postUploadMedia
		// on them.
		audioController = new AudioUploader(PostPlusCommentActivity.this, this);
		videoAttachmentManager = new VideoAttachmentManager(PostPlusCommentActivity.this, this);

		// Watches the comment text for tag suggestions, with the configured maximum comment
		// length. Its mentions are sent with the reply, and goBack closes its popup before
		// anything else.
		commentWatcher = new TagSuggestWatcher(this, commentInput, rootView, PostPlusCommentActivity.this, getResources().getInteger(R.integer.max_length_comment));
		commentInput.addTextChangedListener(commentWatcher);
		FeedMessageCache.initDatabase(this);
		// Called last because the response handler uses secretButton, typeLayout, commentList and
		// the other views found above.
		loadPost();
	}

	/**
	 * Requests the post by key when one exists and by id otherwise. On success it sets up the
	 * toggle and rebuilds the list. The retry button also calls it, so it can run several times.
	 */
	private void loadPost() {
		/* try to download full details of this post */
		Log.d(logTag, "getSinglePost post_id = " + postId);

		// The full-screen overlay and spinner appear only until the first successful load; a later
		// reload keeps the current content on screen.
		if (!postLoaded) {
			AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton, AppUtils.VisibilityState.SHOW_ALL);
		}

		HttpRequestTask httpTask = new HttpRequestTask(this, false, null);
		httpTask.listener = new ResponseListener() {

			@Override
			public void onResponse(HttpResponse httpResponse, JSONObject response) {
				boolean postNotFound = false;

				// The do/while(false) block lets each failed check break out to the shared
				// handling below. Only a missing body sets postNotFound, which adds the no-rights
				// message to the retry state.
				do {
					if (httpResponse == null || response == null) {
						break;
					}


					boolean result = response.optBoolean("result");
					if (!result) {
						break;
					}

					JSONObject object = response.optJSONObject("body");
					if (object == null) {
						postNotFound = true;
						break;
					}

					// A JSON syntax error breaks out with postLoaded still false, so the screen
					// shows the retry state.
					com.google.gson.Gson gson = new com.google.gson.Gson();
					try {
						post = gson.fromJson(object.toString(), Post.class);
						// When the screen was opened by key, the numeric id comes from the loaded
						// post. getPostId, reply_post and the event filters all compare against
						// postId.
						if (hasPostKey()) {
							postId = post.id;
						}
						postLoaded = true;
						// Publishes the loaded post on the event bus with code 3; onFinished
						// publishes it with code 2 after a comment is posted.
						de.greenrobot.event.EventBus.getDefault().post(new PostPosition(post, 3));
					} catch (com.google.gson.JsonSyntaxException e) {
						break;
					}
				} while (false);

				if (postLoaded) {
					// A null is_owner or are_friends counts as false.
					isOwner = post.is_owner == null ? false : post.is_owner;
					isPostTypeSecret = PostTypeUtils.isAnonymous(post.post_type);
					areFriends = post.are_friends == null ? false : post.are_friends;
					Log.d(logTag, "initTopComment: " + isPostTypeSecret + " , " + isOwner);
					// Toggle rules: on a secret post only the owner sees the toggle and starts
					// anonymous. On other posts the owner or a friend sees it and starts with the
					// real name, and everyone else gets no toggle and the real name. For example,
					// a friend commenting on a secret post gets no toggle and posts
					// non-anonymously.
					if (isPostTypeSecret) {
						if (isOwner) {
							setAnonymous(true);
							secretButton.setVisibility(View.VISIBLE);
							socialButton.setVisibility(View.VISIBLE);
							typeLayout.setVisibility(View.VISIBLE);
						} else {
							setAnonymous(false);
							secretButton.setVisibility(View.GONE);
							socialButton.setVisibility(View.GONE);
							typeLayout.setVisibility(View.GONE);
						}
					} else {
						if (isOwner || areFriends) {
							setAnonymous(false);
							secretButton.setVisibility(View.VISIBLE);
							socialButton.setVisibility(View.VISIBLE);
							typeLayout.setVisibility(View.VISIBLE);
						} else {
							setAnonymous(false);
							secretButton.setVisibility(View.GONE);
							socialButton.setVisibility(View.GONE);
							typeLayout.setVisibility(View.GONE);
						}
					}
					// A mode saved before recreation overrides the defaults just set, even when
					// the toggle is hidden.
					if (savedAnonymous != null) {
						setAnonymous(savedAnonymous);
					}
					refreshCommentList();
				}

				// On failure the partial state keeps the retry button visible. A body that was
				// missing also shows the no-rights message.
				boolean ok = postLoaded;
				if (ok) {
					AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton, AppUtils.VisibilityState.HIDE_ALL);
				} else {
					AppUtils.applyVisibilityState(intermediateLayout, overlayView, progressView, retryButton, AppUtils.VisibilityState.SHOW_PARTIAL);
					if (postNotFound) {
						AppUtils.showNoRightMessage(PostPlusCommentActivity.this, retryButton);
					}
				}
			}


		};

		// send the HTTP request
		RpcRequest request = hasPostKey()
				? new RpcRequest("get_post_from_key").addToArgs(postKey)
				: new RpcRequest("get_post_by_id").addToArgs(postId);
		// The key branch sends the key string. The id branch is reached only when there is no key,
		// and the check in onCreate then guarantees a non-null id other than -1.
		httpTask.start(request);

		// preload ads
		AdsManager.preloadAds(this);
	}


    /**
     * A Sentinel event rebinds the list ads and both banners, as onResume does.
     */
    public void onEvent(Sentinel sentinel) {
        refreshAds();
    }
	/**
	 * An empty key counts as no key.
	 */
	private boolean hasPostKey() {
		return postKey != null && !postKey.isEmpty();
	}

	private boolean postLoaded = false;
	private boolean areFriends;

	/**
	 * Runs its checks in order and stops at the first failure, which shows its toast and returns
	 * false. The checks are: text or at least one attachment; all images, audio and video in the
	 * container finished uploading; text within max_length_comment; PostTypeUtils allows
	 * publishing now. It depends only on its arguments, so any composer's container can be passed.
	 */
	public static boolean validateComment(Context context, String message, ViewGroup container) {
		boolean accepted = false;
		// Whitespace-only text counts as empty here. For example, "   " with no attachments fails
		// the first check.
		if (message.trim().isEmpty() && container.getChildCount() <= 0) {
			AppUtils.showToast(context, R.string.at_least_one_word_or_one_pic);
		} else if (!ImageUtils.allImagesLoaded(container)) {
			AppUtils.showToast(context, R.string.image_uploading_or_failed);
		} else if (!AudioUtils.allMediaUploaded(container)) {
			AppUtils.showToast(context, R.string.audio_uploading_or_failed);
		} else if (!VideoAttachHelper.allVideosUploaded(container)) {
			AppUtils.showToast(context, R.string.video_uploading_or_failed);
		} else if (context != null && message.length() > context.getResources().getInteger(R.integer.max_length_comment)) {
			AppUtils.showToastText(context, context.getString(R.string.at_most) + " " + context.getResources().getInteger(R.integer.max_length_comment) + " " + context.getString(R.string.letters));
		} else if (PostTypeUtils.canPublishComment(context)) {
			accepted = true;
		}

		return accepted;
	}



	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btnCommentSubmit:
				AppUtils.hideKeyboard(this);
				// The local copy shadows the field; the request uses the id as it was when the
				// button was tapped.
				Long postId = this.postId;
				final EditText text = commentInput;
				final String message = text.getText().toString();

				Log.d(logTag, "post_id " + postId);
				boolean checkOk = validateComment(this, message, imagesContainer);

				if (checkOk) {

					// The progress dialog appears only when the request actually starts, and the
					// response handler hides it before doing anything else.
					HttpRequestTask httpTask = new HttpRequestTask(this, false, new RequestStartListener() {

						@Override
						public void onStart() {
							showProgress(getString(R.string.posting_comment) + "...", false);
						}
					});

					httpTask.listener = new ResponseListener() {

						@Override
						public void onResponse(HttpResponse response, JSONObject responseJson) {
							hideProgress();
							boolean ok = false;
							if (response != null && responseJson != null) {
								boolean result = responseJson.optBoolean("result");

								// A true result with no body still counts as ok. Only the
								// unable_to_comment toast appears then, not the generic error
								// handling below.
								if (result) {
									ok = true;
									JSONObject body = responseJson.optJSONObject("body");
									if (body != null) {
										PostTypeUtils.saveLastCommentTime(PostPlusCommentActivity.this);
										// The composer is cleared only after the server accepts
										// the comment, so a failed attempt keeps the text and
										// attachments for another try.
										if (text != null && imagesContainer != null && cameraButton != null && galleryButton != null) {
											text.setText("");
											imagesContainer.removeAllViews();
											mediaButtons.setVisibility(View.VISIBLE);
										}
										AppUtils.showToast(PostPlusCommentActivity.this, R.string.comment_posted);
										// Increments the comment count, publishes the post, and
										// reloads comments.
										onFinished();
									} else {
										AppUtils.showToast(PostPlusCommentActivity.this, R.string.unable_to_comment);
									}
								}
							}

							// A null from handleErrorResponse means no specific error message was
							// shown, so the generic connection toast appears instead.
							if (!ok) {
								String error = AppUtils.handleErrorResponse(PostPlusCommentActivity.this, response, responseJson);
								if (error == null) {
									AppUtils.showToast(PostPlusCommentActivity.this, R.string.connection_problem);
								}
							}
						}

					};

					// Audio ids and video media ids go into one attachment list, while the video
					// items are also sent as their own list. Mentions are added only when the tag
					// watcher exists.
					ArrayList<AudioAttachment> attachments = new ArrayList<>();
					attachments.addAll(AudioUtils.getAudioIds(imagesContainer));
					attachments.addAll(VideoAttachHelper.collectVideoMediaIds(imagesContainer));
					ArrayList<VideoMedia> videoList = VideoAttachHelper.collectVideoItems(imagesContainer);
					MediaPostContent body;
					if (commentWatcher != null) {
						body = new MediaPostContent(
								ImagePicker.collectImageIds(imagesContainer),
								attachments,
								commentWatcher.getMentions(),
								videoList);
					} else {
						body = new MediaPostContent(ImagePicker.collectImageIds(imagesContainer), attachments, videoList);
					}


					// The RPC arguments are the post id, the type name from the secret button's
					// selected state (which setAnonymous keeps equal to anonymous), and the raw
					// message.
					httpTask.execute(new RpcRequest("reply_post", body).addToArgs(postId).addToArgs(PostTypeUtils.postTypeName(secretButton.isSelected())).addToArgs(message));
				}
				break;

			case R.id.btnCamera:
				// The camera and gallery buttons differ only in the last argument, 0 and 1.
				// onActivityResult handles request codes 0 and 1 with the same image-adding call.
				ImagePicker.checkAndPick(this, imagesContainer, 1, 1, 0);
				break;

			case R.id.btnGallery:
				ImagePicker.checkAndPick(this, imagesContainer, 1, 1, 1);
				break;

			case R.id.btnAudio:
				// The keyboard is hidden and the recorder fragment opened only when canAttachAudio
				// accepts the current container.
				if (AudioUtils.canAttachAudio(this, imagesContainer, 1)) {
					AppUtils.hideKeyboard(this);
					AudioPickerDialog.showRecorderFragment(this, this.getSupportFragmentManager(), 0, null);
				}
				break;

			case R.id.btnVideo:
				// The video source dialog opens only when canAddVideo accepts the current
				// container.
				if (VideoAttachHelper.canAddVideo(this, imagesContainer, 3)) {
					VideoAttachHelper.showVideoSourceDialog(this);
				}
				break;

			case R.id.layoutType:
			case R.id.btnCommentSecret:
            case R.id.btnCommentSocial:
                // The toast names the mode being switched to, and it is shown before the flag
                // flips. A user who is currently anonymous sees the real-name message.
                AppUtils.showToast(this, anonymous ? R.string.comment_realname : R.string.comment_anonymous);
				setAnonymous(!anonymous);
				break;


			// The on-screen return button follows the same path as the hardware back key.
			case R.id.btnReturn:
                goBack();
				break;

			default:
				break;
		}
	}
	private Boolean savedAnonymous;
	private boolean openedFromLink;
	private String postKey;

	/**
	 * Sets the mode and recolours the composer: gray backgrounds and the secret send icon when
	 * anonymous, blue and the social icon otherwise. secretButton's selected state is what the
	 * submit handler sends as the post type.
	 */
	private void setAnonymous(boolean isAnonymous) {
		anonymous = isAnonymous;
        secretButton.setSelected(anonymous);
        socialButton.setSelected(anonymous);
		typeLayout.setSelected(anonymous);
        audioButton.setBackgroundResource(anonymous ? R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        videoButton.setBackgroundResource(anonymous ? R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        cameraButton.setBackgroundResource(anonymous ? R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        galleryButton.setBackgroundResource(anonymous ? R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        submitButton.setImageResource(anonymous ? R.drawable.ic_send_comment_secret :
                R.drawable.ic_send_comment_social);
		menuBar.setBackgroundColor(anonymous ? getResources().getColor(R.color.gray_500) : getResources().getColor(R.color.blue_500));
		buttonsLayout.setBackgroundColor(anonymous ? getResources().getColor(R.color.gray_500) : getResources().getColor(R.color.blue_500));
		returnButton.setBackgroundResource(anonymous ? R.drawable.simple_gray_bg_state : R.drawable.simple_blue_bg_state);
	}



	/**
	 * Rebuilds the footer and both adapters from scratch, so loaded pages and the scroll position
	 * start over. It runs after a load, after a comment is edited or deleted, and for request code
	 * 5001. For ad posts it hides the banners and may also hide the composer.
	 */
	private void refreshCommentList() {
		isAdsPost = PostTypeUtils.isAdvertisement(post);
		if (isAdsPost) {
			adsTop.setVisibility(View.GONE);
			adsBottom.setVisibility(View.GONE);
			if (PostTypeUtils.isCommentDisabled(isAdsPost, post)) {
				findViewById(R.id.layoutBottom).setVisibility(View.GONE);
			}
		}
		// set up the footer of this list
		if (footerView != null) {
			commentList.removeFooterView(footerView);
		}
		footerView = getLayoutInflater().inflate(R.layout.layout_header_footer, commentList, false);
		TextView headerButton = (TextView)footerView.findViewById(R.id.txtHeaderFooter);
		headerButton.setText(R.string.load_more);
		// The footer button carries a CommentState built from the reverse-order preference.
		// onFinished reads this tag back from the adapter's load-more button to choose how to
		// reload.
		headerButton.setTag(new CommentState(CommentOrderPrefs.isReverseComment(this)));
		commentList.addFooterView(footerView);

		// setup the adapter between the post list and the list view
		adHeight = AdsListAdapter.computeAdsPerRow(this, 90);
		commentAdapter = new CommentAdapter(this, audioPlayer, commentList, headerButton, post, this, this, videoController, this);
		adAwareAdapter = new AdsListAdapter(this, commentAdapter, commentList, R.string.adUnit_comment,
				adHeight, null, AdsManager.LIST_AD_ID, true, !isAdsPost);
		commentList.setAdapter(adAwareAdapter);
		RecyclerHelper.attachRecycler(commentList, this, this, videoController);
	}

	/**
	 * Editing or deleting a comment rebuilds the whole list instead of updating one row.
	 */
	@Override
	public final void onCommentEdited(long commentId) {
		refreshCommentList();
	}


	@Override
	public final void onCommentDeleted(long commentId) {
		refreshCommentList();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Back handling, in order: close the tag popup; otherwise act on the fragment back stack;
	 * otherwise let the inherited handleBackPress consume it; only then finish. Before finishing
	 * it asks for confirmation when the composer holds non-blank text or any attachment.
	 */
	private void goBack() {
		if (this.commentWatcher != null && this.commentWatcher.isPopupShowing()) {
			this.commentWatcher.dismissPopup();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// With one back-stack entry, a CommentFragment holding text or attachments asks for
			// confirmation before popping it. An AudioView that is not completed is stopped
			// instead, so a second back press is needed to remove it.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());

				if (fragment != null && fragment instanceof CommentFragment) {
					CommentFragment f = (CommentFragment) fragment;
					boolean isPopupShowing = (f.textWatcher != null && f.textWatcher.isPopupShowing());

					if (isPopupShowing) {
						if (f.textWatcher != null) {
							f.textWatcher.dismissPopup();
						}
					} else if ((f.commentInput != null && !f.commentInput.getText().toString().trim().isEmpty()) || (f.imageContainer != null && f.imageContainer.getChildCount() > 0)) {
                        DialogUtils.createConfirmDialog(this, true, getString(R.string.discard_edit_comment) + "?", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getSupportFragmentManager().popBackStack();
                            }
                        }).show();

					} else {
						getSupportFragmentManager().popBackStack();
					}
				} else {
					Fragment f = getSupportFragmentManager().findFragmentByTag(AudioFragment.class.getName());
					if (f != null && f instanceof AudioView) {
						AudioView audioView = (AudioView) f;
						if (!audioView.isCompleted()) {
							audioView.stopPlayback();
						} else {
							getSupportFragmentManager().popBackStack();
						}
					} else {
						getSupportFragmentManager().popBackStack();
					}
				}
			} else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(AudioFragment.class.getName());
				if (f != null && f instanceof AudioView) {
					AudioView audioView = (AudioView) f;
					if (!audioView.isCompleted()) {
						audioView.stopPlayback();
					} else {
						getSupportFragmentManager().popBackStack();
					}
				} else {
					getSupportFragmentManager().popBackStack();
				}
			} else {
				// With three or more entries each press pops one entry.
				getSupportFragmentManager().popBackStack();
			}
		} else if (!handleBackPress()) {
			// As in validateComment, whitespace-only text counts as empty.
			if ((commentInput != null && !commentInput.getText().toString().trim().isEmpty()) || (imagesContainer != null && imagesContainer.getChildCount() > 0)) {
                DialogUtils.createConfirmDialog(this, true, getString(R.string.discard_edit_comment) + "?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!relaunchAppIfFromLink()) {
							PostPlusCommentActivity.super.finish();
						}
					}
				}).show();
			} else {
				if (!relaunchAppIfFromLink()) {
					finish();
				}
			}
		}
	}

	/**
	 * For screens opened from a link, starts the app's launch activity and finishes this one, then
	 * returns true. It returns false when the screen was not opened from a link or the package
	 * name is empty, and the caller then finishes normally.
	 */
	private boolean relaunchAppIfFromLink() {
		boolean relaunched = false;

		if (openedFromLink) {
			// relaunch the app
			String packageName = getApplication().getPackageName();
			if (packageName != null && !packageName.isEmpty()) {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
				startActivity(launchIntent);

				finish();
				relaunched = true;
			}
		}
		return relaunched;
	}

	/**
	 * When the event's postId matches this post's id, status is set to 2 and the screen closes.
	 * Events for other posts are ignored.
	 */
	public void onEvent(BoxedValue e) {
		Log.d(logTag, "onEvent: " + e.getClass().getSimpleName());
		Long change = e.postId;
		if (post != null && change != null && postId != null && postId.equals(change)) {
			post.status = 2L;

			finish();
		}
	}

	/**
	 * Same rule as the BoxedValue handler: an event for this post sets its status to 2 and closes
	 * the screen.
	 */
	public void onEvent(BoxedCount e) {
		Log.d(logTag, "onEvent: " + e.getClass().getSimpleName());
		Long change = e.postId;
		if (post != null && change != null && postId != null && postId.equals(change)) {
			post.status = 2L;

			finish();
		}
	}

	@SuppressWarnings("deprecation")
	public void onEvent(PostHolder e) {
		Log.d(logTag, "onEvent: " + e.getClass().getSimpleName());

		Post post = e.post;
		if (this.post != null && post != null && post.id.equals(postId)) {
			this.post.text = post.text;
			this.post.img_list = post.img_list;
			if (PostTypeUtils.isAnonymous(post.post_type)) {
				this.post.tag_list = post.tag_list;
			}

			if (commentAdapter != null) {
				CommentAdapter adapter = commentAdapter;
				Post current = this.post;
				if (current != null) {
					// replace the post shown at the top of the list
					adapter.post = current;
					if (adapter.items.get(0) instanceof Post) {
						adapter.items.remove(0);
						adapter.items.add(0, adapter.post);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Any Vacant event closes the screen, whatever post it concerns.
	 */
	public void onEvent(Vacant vacant) {
		Log.d(logTag, "onEvent: " + vacant.getClass().getSimpleName());
		finish();
	}

	@Override
	public void onDestroy() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
		// Cancels image uploads still running in the composer before the views go away.
		ImagePicker.cancelUploadsInGroup(imagesContainer);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
				case 1:
					ImagePicker.addImageToGroupWithCounter(this, requestCode, data, imagesContainer, mediaButtons, this);
					break;

				case 5001:
					refreshCommentList();
					break;

				case 6001:
					ImagePicker.addCommentImageWithCounter(this, requestCode, data, topView, bottomView, this);
					break;

				case 12001:
					VideoAttachHelper.deliverVideoFromIntent(data, this);
					break;

				case 12003:
				case 12004:
					VideoAttachHelper.onVideoPicked(null, this, data);
					break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Cancelling request 12003 shows the camera permission toast, but only on Android 6.0
			// (API 23) and later.
			switch (requestCode) {
				case 12003:
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						AppUtils.showToast(this, R.string.permission_camera_video);
					}
					break;
			}
		}
	}


	@Override
	public final void onCommentButtonClicked() {
		if (commentInput != null) {
			// refresh and focus:
			commentInput.requestFocus();
			commentInput.setSelection(commentInput.length());

			// open the soft keyboard
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (manager != null) {
				manager.showSoftInput(commentInput, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	@Override
	public final void onReplyTo(Comment comment) {
	}


	@Override
	public final void onLoaded() {
		if (commentList != null && scrollToComment) {
			commentList.post(new Runnable() {

				@Override
				public void run() {
					if (commentList != null && adAwareAdapter != null && adAwareAdapter.getCount() > 1) {
						commentList.setSelection(1);
					}
				}
			});
		}
	}


	@Override
	public final void onRecordingCancelled() {
		goBack();
	}


	@Override
	public final void onDeleteImage(String imageId) {
		// With at most one back-stack entry, the image belongs to this screen's composer; otherwise the
		// CommentFragment handles it. Ids match case-insensitively, and only the first match is
		// removed.
		if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
			boolean result = false;
			if (imageId != null) {
				for (int idx = 0; idx < imagesContainer.getChildCount(); ++idx) {
					View view = imagesContainer.getChildAt(idx);
					if (view.getTag() instanceof UploadState) {
						UploadState state = (UploadState) view.getTag();
						if (state.imagePath.equalsIgnoreCase(imageId)) {
							ImagePicker.cancelImageUpload(state);
							imagesContainer.removeView(view);
							result = true;
							break;
						}
					}
				}
			}

			// On success the media buttons reappear and goBack pops the image preview. If no view
			// matches, a toast is shown and the preview stays open.
			if (! result) {
				AppUtils.showToast(this, R.string.gallery_cannot_remove_photo);
			} else {
				if (mediaButtons != null) {
					mediaButtons.setVisibility(View.VISIBLE);
				}
				goBack();
			}
		} else {
			Fragment f = getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());
			if (f instanceof CommentFragment) {
				((CommentFragment)f).onDeleteImage(imageId);
			}
		}
	}


	@Override
	public final void showImage(String imagePath) {
		UploadingImageFragment firstFragment = UploadingImageFragment.newInstance(imagePath);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		transaction.add(R.id.fragment_container, firstFragment, firstFragment.getClass().getName());
		transaction.addToBackStack(null);

		transaction.commitAllowingStateLoss();
	}


	@Override
	public final void showControls() {
	}


	@Override
	public final void hideControls() {
	}


	@Override
	public final void onFinished() {
		if (post != null) {
			// count the new comment and notify listeners
			++post.comment_count;
			de.greenrobot.event.EventBus.getDefault().post(new PostPosition(post, 2));
		}
		if (commentAdapter != null) {
			CommentState tag = (CommentState) commentAdapter.loadMoreButton.getTag();
			if (tag.reverseOrder && tag.latestLoaded) {
				commentAdapter.loadMoreButton.setClickable(false);
				commentAdapter.loadMoreButton.setText(commentAdapter.getContext().getString(R.string.loading));
				commentAdapter.loadOffsetComments();
			} else {
				commentAdapter.loadMoreButton.setClickable(false);
				commentAdapter.loadMoreButton.setText(commentAdapter.getContext().getString(R.string.loading));
				commentAdapter.loadPageComments(false, null);
			}
		}
	}


	@Override
	public final int getRootTopInWindow() {
		int[] coords = new int[2];
		rootView.getLocationInWindow(coords);

		return coords[1];
	}


	@Override
	public final int getRootBottomInWindow() {
		int[] coords = new int[2];
		rootView.getLocationInWindow(coords);

		return coords[1] + rootView.getHeight();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(keyType, anonymous);
	}


	@Override
	public final void onAudioPreUploadStart(String error) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPreUploadStart(error);
		} else {
			AudioUtils.updateUploadProgress(error, imagesContainer, getString(R.string.audio_preparing));
		}
	}


	@Override
	public final void onAudioPreUploadSuccess(RecordingState state, String audioId, String postId, String authKey, String audioType) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPreUploadSuccess(state, audioId, postId, authKey, audioType);
		} else {
			AudioUtils.updateUploadProgress(state.fileName, imagesContainer, getString(R.string.audio_prepared));
			if (audioController != null) {
				audioController.uploadFile(state, audioId, postId, authKey, audioType);
			}
		}
	}


	@Override
	public final void onAudioPreUploadError(String error) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPreUploadError(error);
		} else {
			AudioUtils.updateUploadProgress(error, imagesContainer, getString(R.string.audio_prepare_failed));
		}
	}


	@Override
	public final void onAudioUploadStart(String message) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioUploadStart(message);
		} else {
			AudioUtils.updateUploadProgress(message, imagesContainer, getString(R.string.audio_uploading));
		}
	}


	@Override
	public final void onAudioUploadSuccess(RecordingState state, String audioId, String postId, String authKey, String audioType) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioUploadSuccess(state, audioId, postId, authKey, audioType);
		} else {
			AudioUtils.updateUploadProgress(state.fileName, imagesContainer, getString(R.string.audio_uploaded));
			if (audioController != null) {
				audioController.finishUpload(state, audioId, postId, authKey);
			}
		}
	}


	@Override
	public final void onAudioUploadError(String warning) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioUploadError(warning);
		} else {
			AudioUtils.updateUploadProgress(warning, imagesContainer, getString(R.string.audio_upload_failed));
		}
	}


	@Override
	public final void onAudioPostUploadStart(String hint) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPostUploadStart(hint);
		} else {
			AudioUtils.updateUploadProgress(hint, imagesContainer, getString(R.string.audio_post_uploading));
		}
	}


	@Override
	public final void onAudioPostUploadSuccess(String path) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPostUploadSuccess(path);
		} else {
			AudioUtils.updateUploadProgress(path, imagesContainer, getString(R.string.media_upload_done));
		}
	}


	@Override
	public final void onAudioPostUploadError(String status) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioPostUploadError(status);
		} else {
			AudioUtils.updateUploadProgress(status, imagesContainer, getString(R.string.audio_post_upload_failed));
		}
	}


	@Override
	public final void onViewReady() {
		if (getGalleryFragment() != null) {
			getGalleryFragment();
		}
	}


	@Override
	public final void onAudioDeleted(String audioId) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioDeleted(audioId);
		} else {
			goBack();
			AudioUtils.removeAudio(imagesContainer, audioId, mediaButtons);
		}
	}


	@Override
	public final void onAudioSelected(String audioId) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioSelected(audioId);
		} else {
			AudioPickerDialog.showRecorderFragment(this, this.getSupportFragmentManager(), 1, audioId);
		}
	}


	@Override
	public final void onAudioSaved(String filePath) {
		if (getGalleryFragment() != null) {
			getGalleryFragment().onAudioSaved(filePath);
		} else if (AppUtils.checkNetwork(this)) {
			goBack();
			AudioUtils.addUploadingAudio(this, filePath, imagesContainer, true, mediaButtons, this, audioController);
		} else {
			AppUtils.showToast(this, R.string.error_no_network);
		}
	}


	/**
	 * Returns a CommentFragment only when the back stack holds more than one entry. Otherwise null, and the audio callbacks
	 * update this screen's own container.
	 */
	private CommentFragment getGalleryFragment() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(CommentFragment.class.getName());

			if (fragment != null && fragment instanceof CommentFragment) {
				return ((CommentFragment)fragment);
			}
		}
		return null;
	}


	@Override
	public final void onRecordingDiscarded() {
	}


	@Override
	public final void onStopRecording() {
	}


	@Override
	protected void onResume() {
		super.onResume();
		refreshAds();
	}


	@Override
	public void onPause() {
		AdsListAdapter.pauseAdsInList(commentList);
		AdsListAdapter.pauseAds(adsTop);
		AdsListAdapter.pauseAds(adsBottom);
		super.onPause();
	}

	/**
	 * Like updates are passed to the adapter once it exists; before the post loads they are
	 * dropped.
	 */
	public void onEvent(TimedFlag timedFlag) {
		Log.d(logTag, "onEvent: " + timedFlag.getClass().getSimpleName());

		if (commentAdapter != null) {
			commentAdapter.updateLike(timedFlag);
		}
	}


	@Override
	public final void onVideoSelected(String videoUri) {
		VideoAttachHelper.openVideoPreview(this, videoUri);
	}


	@Override
	public final void onVideoReady(String path, String message) {
		VideoAttachHelper.addVideoFromPath(this, path, message, imagesContainer, true, mediaButtons, this, videoAttachmentManager);
	}


	@Override
	public final void onPreUploadStart(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.audio_preparing));
	}


	@Override
	public final void onPreUploadSuccess(VideoFile video, String audioId, String postId, String authKey, String audioType) {
		VideoAttachHelper.updateUploadProgress(video.path, imagesContainer, getString(R.string.audio_prepared));
		if (videoAttachmentManager != null) {
			videoAttachmentManager.uploadVideoFile(video, audioId, postId, authKey, audioType);
		}
	}


	@Override
	public final void onPreUploadError(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.audio_prepare_failed));
	}


	@Override
	public final void onUploadStart(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.video_uploading));
	}


	@Override
	public final void onUploadSuccess(VideoFile video, String postId, String answerId, String questionId) {
		VideoAttachHelper.updateUploadProgress(video.path, imagesContainer, getString(R.string.video_upload_done));
		if (videoAttachmentManager != null) {
			videoAttachmentManager.postUploadMedia(video, postId, answerId, questionId);
		}
	}


	@Override
	public final void onUploadError(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.vidoe_upload_fail));
	}


	@Override
	public final void onPostUploadStart(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.audio_post_uploading));
	}


	@Override
	public final void onPostUploadSuccess(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.media_upload_done));
	}


	@Override
	public final void onPostUploadError(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.audio_post_upload_failed));
	}

	/**
	 * Does nothing for ad posts; otherwise binds the list ads and both banners again.
	 */
	private void refreshAds() {
		if (!isAdsPost) {
			AdsListAdapter.bindAdsToList(this, commentList, null, AdsManager.LIST_AD_ID, adHeight);
			AdsListAdapter.bindAds(this, adsTop, null, AdsManager.TOP_AD_ID);
			AdsListAdapter.bindAds(this, adsBottom, null, AdsManager.BOTTOM_AD_ID);
		}
	}


	/**
	 * State of the ToggleCallback: onToggle sets it and isToggled reads it.
	 */
	private boolean mediaReady;


	@Override
	public final boolean isToggled() {
		return mediaReady;
	}


	@Override
	public final void onToggle(boolean ready) {
		mediaReady = ready;
	}


	@Override
	public final void onImageUploadStart(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.video_cover));
	}


	@Override
	public final void onImageUploadSuccess(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.media_upload_done));
	}


	@Override
	public final void onImageUploadError(String videoName) {
		VideoAttachHelper.updateUploadProgress(videoName, imagesContainer, getString(R.string.audio_post_upload_failed));
	}

}
