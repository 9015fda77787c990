/*
 * Builds the screen for writing a reply under a comment or editing an existing comment, with
 * mentions, images, audio and video. onCreateView inflates the layout and wires the buttons, then
 * picks a mode from the arguments: non-empty modify data means edit mode, otherwise reply mode
 * shows a preview of the parent comment and decides whether the secret/realname toggle appears.
 * Attachments live as child views of imageContainer; the audio and video upload callbacks update
 * their progress labels there, and submission collects their ids from the same container. The done
 * button validates the input, sends an RpcRequest through HttpRequestTask and pops the back stack
 * on success. The anonymous flag is changed only through setAnonymous and is kept across state
 * saves.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.audio.model.AudioAttachment;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.base.BaseFragment;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.video.VideoAttachHelper;
import es.fenralio.schoolmates.video.VideoPickerListener;
import es.fenralio.schoolmates.video.callback.VideoListener;
import es.fenralio.schoolmates.video.callback.VideoUploadListener;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.model.VideoMedia;
import es.fenralio.schoolmates.video.upload.VideoAttachmentManager;

import org.json.JSONObject;

import java.util.ArrayList;

public class CommentFragment extends BaseFragment
        implements AudioActionListener, AudioRecorderView, GalleryCallbacks, Dimensioned,
        VideoListener, VideoUploadListener
{
    /**
     * Source of the submitted text; in edit mode it also carries the highlight spans for existing
     * mentions.
     */
    EditText commentInput;
    /**
     * Parent comment id read from the "comment_id" argument in reply mode and sent as the first
     * argument of "reply_comment"; Bundle.getLong yields 0 when the key is missing.
     */
    Long commentId;
    /**
     * @desc Indicate that we will comment as secret or realname
     */
    ImageButton secretButton;
    /**
     * @desc Containers for user clicked images
     */
    ViewGroup imageContainer;
    /**
     * @desc Tag handler for user's typing content
     * in case to highlight the mentions
     */
    TagSuggestWatcher textWatcher;
    /**
     * Whether the comment is sent as secret; it picks the update command in edit mode and is saved
     * under keyType.
     */
    boolean anonymous;
    /**
     * Set in onAttach only when the host activity implements PostFinishedListener, otherwise stays
     * null.
     */
    PostFinishedListener finishListener;
    private View bottomBar;
    private View menuBar;
    private View doneButton;
    /**
     * @desc Indicate that we will comment a secret or realname post comment
     */
    private View typeLayout;
    private ImageButton socialButton;
    private ImageButton cameraButton;
    private ImageButton galleryButton;
    private ImageButton returnButton;
    private ViewGroup mediaButtons;
    private ImageButton audioButton;
    private AudioUploader audioHelper;
    private ImageButton videoButton;
    /**
     * Bundle key used by onSaveInstanceState to store anonymous and by reply-mode onCreateView to
     * restore it.
     */
    private final String keyType = "KEY_TYPE";
    Comment commentData;
    private final String className = getClass().getSimpleName();
    /**
     * Set once in onCreateView and read by the done handler to choose between the update and reply
     * requests.
     */
    private boolean isModifying = false;
    private VideoAttachmentManager videoHelper;
    /**
     * Read from the "post_id" argument in both modes.
     */
    private Long postId;
    /**
     * @desc Root view of the fragment
     */
    private View rootView;

    /**
     * @param postId Unique Post ID
     * @param commentData Comment to modify
     * @return Arguments for the fragment
     */
    public static Bundle createArguments(Long postId,
                                         Comment commentData) {
        // Only "post_id" and the serialized comment are stored, so onCreateView finds non-empty
        // modify data and takes the edit branch; the reply-mode keys such as "comment_id" are
        // never set here.
        Bundle bundle = new Bundle();
        bundle.putLong("post_id", postId);
        bundle.putString("KEY_MODIFY_DATA_COMMENT",
                new com.google.gson.Gson().toJson(commentData));
        return bundle;
    }

    /**
     * Everything else in the class depends on the views and helpers created here, so this must run
     * before any click, result or upload callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it; the field is kept for the window-position methods.
        rootView = inflater.inflate(R.layout.fragment_comment,
                container, false);
        View rootView = this.rootView;
        // Toolbar views
        bottomBar = rootView.findViewById(R.id.layoutBottomBar);
        menuBar = rootView.findViewById(R.id.layoutMenuBar);
        doneButton = rootView.findViewById(R.id.btnDone);
        typeLayout = rootView.findViewById(R.id.layoutType);
        secretButton = (ImageButton) rootView.
                findViewById(R.id.btnCommentSecret);
        socialButton = (ImageButton) rootView.
                findViewById(R.id.btnCommentSocial);
        // Media buttons container
        mediaButtons = (ViewGroup) rootView.findViewById(R.id.mediaButtons);
        audioButton = (ImageButton) rootView.findViewById(R.id.btnAudio);
        videoButton = (ImageButton) rootView.findViewById(R.id.btnVideo);
        // Forces the video button visible whatever the layout declares.
        videoButton.setVisibility(View.VISIBLE);
        // Gallery buttons for action
        cameraButton = (ImageButton) rootView.findViewById(R.id.btnCamera);
        galleryButton = (ImageButton) rootView.findViewById(R.id.btnGallery);
        // Images holder
        imageContainer = (ViewGroup) rootView.findViewById(R.id.layoutImages);
        // Comment input
        commentInput = (EditText) rootView.findViewById(R.id.txtCommentMessage);
        // Return button
        returnButton = (ImageButton) rootView.findViewById(R.id.btnReturn);
        // Watch user typing content and make mention marks
        this.textWatcher = new TagSuggestWatcher(getActivity(), this.commentInput, rootView, this,
                getResources().getInteger(R.integer.max_length_comment));
        // The watcher is added here, and in edit mode it is removed and re-added around the
        // prefill so the initial text is not handled as typing.
        commentInput.addTextChangedListener(textWatcher);
        // Audio and video upload helpers
        audioHelper = new AudioUploader(getActivity(), this);
        videoHelper = new VideoAttachmentManager(getActivity(), this);
        // Attaching click listener
        doneButton.setOnClickListener(new ToolbarClickListener());
        secretButton.setOnClickListener(new ToolbarClickListener());
        socialButton.setOnClickListener(new ToolbarClickListener());
        this.typeLayout.setOnClickListener(new ToolbarClickListener());
        cameraButton.setOnClickListener(new ToolbarClickListener());
        galleryButton.setOnClickListener(new ToolbarClickListener());
        audioButton.setOnClickListener(new ToolbarClickListener());
        videoButton.setOnClickListener(new ToolbarClickListener());
        // Retrieve comment modification data if have
        String modifyCommentData  = getArguments().getString("KEY_MODIFY_DATA_COMMENT");
        // A missing or empty string selects reply mode; any other string selects edit mode, even
        // if it later fails to parse.
        if (modifyCommentData == null || modifyCommentData.isEmpty()) {
            isModifying = false;
            View commentView = this.rootView;
            // Get the parent comment or reply ID
            commentId = getArguments().getLong("comment_id");
            // Get the owner post ID of the comment
            postId = getArguments().getLong("post_id");
            // All three flags default to false when absent, which leads to the hidden-toggle
            // realname branch below.
            boolean isSecretPost = getArguments().getBoolean("is_secret_post");
            boolean isMyPost = getArguments().getBoolean("is_owner");
            boolean isFriendPost = getArguments().getBoolean("KEY_ARE_FRIENDS");
            // Get datum relevant to the comment to fill the textview
            String commentData = getArguments().getString("data_comment");
            // The parent comment arrives as JSON under "data_comment" and is parsed into the
            // commentData field, not into the local string of the same name.
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // If fromJson throws JsonSyntaxException, the exception is ignored and commentData stays null,
            // which sends the code to the branch that hides the source comment.
            try { this.commentData = gson.fromJson(commentData, Comment.class); }
            catch (com.google.gson.JsonSyntaxException exception) { }
            // Preview limits: at most three lines and 100 characters before the text is shortened
            // and marked with dots.
            final int MAX_COMMENT_PREVIEW_LENGTH = 100;
            boolean dataContentAddedEllipsis = false;
            String dataContent = null;
            TextView commentContent = null;
            TextView sourceCommentName;
            TextView commentTitle = (TextView) commentView.
                    findViewById(R.id.txtTitle);
            commentTitle.setText(getActivity().getString(R.string.fragment_title_comment));
            if (this.commentData != null)
            {
                String[] commentLines;
                // User content text
                commentContent = (TextView) rootView.
                        findViewById(R.id.txtMessage);
                if (this.commentData.text != null && !this.commentData.text.isEmpty())
                {
                    // Prebuild a list of string array to hold distinct lines
                    dataContent = this.commentData.text;
                    // The alternation tries "\r\n" first, so a Windows line break counts as one
                    // split, not two with an empty line between.
                    commentLines = dataContent.split("\r\n|\r|\n");
                    // Restrict the comment source content
                    if (commentLines.length > 3 ||
                            dataContent.length() > MAX_COMMENT_PREVIEW_LENGTH)
                    {
                        // Lines are appended while the running length plus the next line stays
                        // within 100; for five 10-character lines the loop keeps 10, 20, 30
                        // characters (the joining newlines are not counted) and stops after the
                        // third line.
                        String sourceCommentContentRestrict = "";
                        // Take at most three lines of comment
                        for (int i = 0; i < 3 && i < commentLines.length; i ++) {
                            new StringBuilder().append(i).append(" , ").append(sourceCommentContentRestrict.length() +
                                    commentLines[i].length());
                            // Example: a first line of 50 and a second of 80 gives 50 + 80 = 130 >
                            // 100, so only the first line is kept and the loop breaks.
                            if (sourceCommentContentRestrict.length()
                                    + commentLines[i].length() <= MAX_COMMENT_PREVIEW_LENGTH)
                            {
                                sourceCommentContentRestrict += (i > 0 ? "\n" :
                                        "") + commentLines[i];
                            } else {
                                // A first line that is too long is cut
                                if (i == 0) {
                                    // Only the first line is ever cut mid-text, e.g. a single
                                    // 250-character line becomes its first 100 characters; a later
                                    // line that overflows is dropped whole.
                                    sourceCommentContentRestrict =
                                            commentLines[0]
                                                    .substring(0, MAX_COMMENT_PREVIEW_LENGTH);
                                }
                                break;
                            }
                        }
                        // Set whenever this branch runs, so four short lines that all fit in
                        // length still get the dots because the fourth line was dropped.
                        dataContentAddedEllipsis = true;
                        dataContent = sourceCommentContentRestrict;
                    }
                    // Six dots are appended to any shortened preview; short text is shown as is.
                    commentContent.setText(dataContentAddedEllipsis ?
                            dataContent + "......" : dataContent);
                    commentContent.setVisibility(View.VISIBLE);
                } else commentContent.setVisibility(View.GONE);
                // Data about the comment
                sourceCommentName = (TextView) rootView.
                        findViewById(R.id.txtName);
                // The name view is filled from the parent comment's uid, name, comment type and
                // post-owner flag.
                NameBinder.bindNameViews(getActivity(), sourceCommentName,
                        null, this.commentData.uid, this.commentData.name, this.commentData.comment_type,
                        this.commentData.is_post_owner, true);
            } else // Hide source comment layout if there's no parent comment
            {
                // With no parsable parent comment, both the section title and the preview block
                // are hidden.
                commentView.findViewById(R.id.titleSource).setVisibility(View.GONE);
                commentView.findViewById(R.id.layoutSourceComment).setVisibility(View.GONE);
            }
            // Only the owner of a secret post, or the owner or a friend
            // of a realname post, may choose the comment type
            if (isSecretPost)
            { // If post is a secret type, so is the current user post owner,
                // show button type for choosing "secret" or "realname"
                if (isMyPost) {
                    // Secret post and current user is the owner: toggles shown and the comment
                    // starts as secret.
                    secretButton.setVisibility(View.VISIBLE);
                    socialButton.setVisibility(View.VISIBLE);
                    typeLayout.setVisibility(View.VISIBLE);
                    setAnonymous(true);
                } else {
                    // Secret post viewed by someone else: toggles hidden and the comment is fixed
                    // to realname.
                    secretButton.setVisibility(View.GONE);
                    socialButton.setVisibility(View.GONE);
                    typeLayout.setVisibility(View.GONE);
                    setAnonymous(false);
                }
            } else { // If the post is a realname registered type
                // Realname post: the owner or a friend gets the toggles but starts as realname;
                // everyone else is fixed to realname with the toggles hidden.
                if (isMyPost || isFriendPost)
                {
                    // The owner or a friend can be a secret or social type
                    secretButton.setVisibility(View.VISIBLE);
                    socialButton.setVisibility(View.VISIBLE);
                    typeLayout.setVisibility(View.VISIBLE);
                    setAnonymous(false);
                } else {
                    // Others can be only a social type
                    secretButton.setVisibility(View.GONE);
                    socialButton.setVisibility(View.GONE);
                    typeLayout.setVisibility(View.GONE);
                    setAnonymous(false);
                }
            }
            // Restore anonymous state
            if (savedInstanceState != null && savedInstanceState.containsKey(this.keyType))
                setAnonymous(savedInstanceState.getBoolean(this.keyType));
        } else
        { // The comment is determined to be editable
            // Edit mode: the comment keeps its original type, text and media, and only the content
            // can change.
            isModifying = true;
            View commentView = this.rootView;
            // Get a GSON instance to parse the data
            com.google.gson.Gson gson = new com.google.gson.Gson();
            // Try to parse the data
            try { this.commentData = gson.fromJson(modifyCommentData, Comment.class); }
            catch (com.google.gson.JsonSyntaxException exception) { }
            // Check if the data could be parsed
            if (this.commentData != null)
            {
                // Get the owner post ID of the comment
                postId = getArguments().getLong("post_id");
                // Comment fragment for modifying
                TextView commentTitle = (TextView) commentView.
                        findViewById(R.id.txtTitle);
                // Title switches to the modify wording, and the parent preview is hidden because
                // it does not apply when editing.
                commentTitle.setText(getActivity().getString(R.string.fragment_title_comment_modify));
                // Hide original comment
                commentView.findViewById(R.id.titleSource).setVisibility(View.GONE);
                commentView.findViewById(R.id.layoutSourceComment).setVisibility(View.GONE);
                // Write previous comment input
                // First, we have to prevent all the watcher listeners
                // to listen while we initialize a data on editable text
                if (textWatcher != null)
                    commentInput.removeTextChangedListener(textWatcher);
                // Runs while the watcher is detached, so the prefill does not trigger mention
                // suggestions or length handling.
                commentInput.setText(this.commentData.text);
                // Second, we will get all mentions from these comment data and highlight them
                // before adding text listener to do user input preventions
                if (textWatcher != null && this.commentData.tag_list != null
                        && this.commentData.tag_list.at != null
                        && !this.commentData.tag_list.at.isEmpty()) {
                    // Get the current string to marks mentions
                    SpannableStringBuilder editableText =
                            (SpannableStringBuilder)commentInput.getText();
                    // Iterate the mentions and color them
                    for (int i = 0; i < this.commentData.tag_list.at.size(); i++) {
                        // Mention positions index into commentData.text, which was just placed in
                        // the input, so the same offsets hold in the editable text.
                        Mention mention = this.commentData.tag_list.at.get(i);
                        // The end offset is inclusive, so a mention with start 5 and end 9 covers
                        // the five characters at 5 to 9; the span keeps the mentioned uid and that
                        // substring.
                        UserHighlightSpan span = new UserHighlightSpan(Color.argb(255, 226, 241, 252),
                                mention.uid, this.commentData.text.substring(mention.start, mention.end + 1));
                        // Registering the span with the watcher lets the prefilled mentions be
                        // returned by getMentions when the edit is submitted.
                        textWatcher.addMention(span);
                        // EXCLUSIVE_EXCLUSIVE keeps characters typed right before or after a
                        // mention out of the highlighted span.
                        editableText.setSpan(span, mention.start, mention.end + 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Update the editableText changes
                    commentInput.setText(editableText);
                    // Set the cursor to be at the end
                    commentInput.setSelection(editableText.length());
                }
                // Last, listener all coming text
                if (textWatcher != null)
                    commentInput.addTextChangedListener(textWatcher);
                // By default, we remove all toggle button for the comment type
                secretButton.setVisibility(View.GONE);
                // The toggles are hidden in edit mode because the comment type cannot change after
                // posting.
                socialButton.setVisibility(View.GONE);
                typeLayout.setVisibility(View.GONE);
                // Keep the type of the comment being modified
                if (PostTypeUtils.isAnonymous(this.commentData.comment_type))
                    setAnonymous(true);
                else setAnonymous(false);
                // Disabling as well as hiding keeps anonymous equal to the original comment_type,
                // which decides the update command at submit time.
                secretButton.setEnabled(false);
                socialButton.setEnabled(false);
                // Restore the attached images and audio
                ImagePicker.restoreImageThumbnails(getActivity(),
                        imageContainer, this.commentData.img_list);
                // The same media_list goes to both the audio and the video restorers, with the
                // video thumbnails added for the latter, and both place their items in
                // imageContainer next to the images.
                AudioUtils.showPostAudios(getActivity(),
                        imageContainer, mediaButtons, this, audioHelper,
                        this.commentData.media_list);
                // Add comment media for modifying
                VideoAttachHelper.addMp4MediaList(getActivity(),
                        imageContainer, mediaButtons, this, videoHelper,
                        this.commentData.media_list, this.commentData.video_thumbnail_list);
            }
        }
        // The view is returned in every mode, including edit mode when the modify data failed to
        // parse and nothing was filled in.
        return rootView;
    }

    /**
     * Request codes 0 and 1 are the camera and gallery codes passed by the toolbar buttons; the
     * other codes are routed to the video helper. Results other than OK or cancelled are ignored.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 1:
                    // The request code is passed through so ImagePicker can tell a camera capture
                    // from a gallery pick.
                    ImagePicker.addImageToGroup(getActivity(), requestCode,
                            data, imageContainer, this);
                    break;
                case 12001:
                    VideoAttachHelper.deliverVideoFromIntent(data, this);
                    break;
                case 12003:
                case 12004:
                    VideoAttachHelper.onVideoPicked(this, null, data);
                    break;
                default: break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // On Android M and later, remind the user of the camera permission
            switch (requestCode) {
                case 12003:
                    // Only a cancelled 12003 result on Android M or later shows the camera
                    // permission reminder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        AppUtils.showToast(getContext(),
                                R.string.permission_camera_video);
                    break;
                default: break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // finishListener stays null when the activity does not implement PostFinishedListener. Only the
        // new-reply success path uses it, and only after a null check.
        if (activity != null && activity instanceof PostFinishedListener) {
            finishListener = (PostFinishedListener) activity;
        }
    }

    /**
     * Pending image uploads for the container are cancelled before the fragment is torn down, so
     * no upload keeps running for a dead screen.
     */
    @Override
    public void onDestroy() {
        // Stop progressive image uploads
        if (imageContainer != null)
            ImagePicker.cancelUploadsInGroup(imageContainer);
        super.onDestroy();
    }

    /**
     * @desc Set whether the comment is posted anonymously
     */
    private void setAnonymous(boolean anonymous) {
        // The single place where the flag and its visuals change together: all three toggles show
        // selected when anonymous, and the bars and buttons turn gray for secret and blue for
        // realname. It needs every button found in onCreateView first.
        this.anonymous = anonymous;
        secretButton.setSelected(anonymous);
        socialButton.setSelected(anonymous);
        typeLayout.setSelected(anonymous);
        bottomBar.setBackgroundColor(anonymous ?
                getResources().getColor(R.color.gray_500) :
                getResources().getColor(R.color.blue_500));
        menuBar.setBackgroundColor(anonymous ?
                getResources().getColor(R.color.gray_500) :
                getResources().getColor(R.color.blue_500));
        audioButton.setBackgroundResource(anonymous ?
                R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        videoButton.setBackgroundResource(anonymous ?
                R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        cameraButton.setBackgroundResource(anonymous ?
                R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        galleryButton.setBackgroundResource(anonymous ?
                R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        returnButton.setBackgroundResource(anonymous ?
                R.drawable.simple_gray_bg_state :
                R.drawable.simple_blue_bg_state);
        // The condition is written negated, but the result matches the other buttons: blue when
        // realname, gray when anonymous.
        doneButton.setBackgroundResource(!anonymous ?
                R.drawable.simple_blue_bg_state :
                R.drawable.simple_gray_bg_state);
    }

    @Override
    public final int getRootTopInWindow() {
        // A view placed at y = 200 gives 200.
        int[] location = new int[2];
        rootView.getLocationInWindow(location);
        return location[1];
    }

    /**
     * Implements Dimensioned; requires rootView, so it is valid only after onCreateView. Example:
     * a root at y = 200 with height 600 gives a bottom of 800.
     */
    @Override
    public final int getRootBottomInWindow() {
        int[] location = new int[2];
        rootView.getLocationInWindow(location);
        return location[1] + rootView.getHeight();
    }

    /**
     * @desc Click handler for the toolbar and comment type buttons
     */
    final class ToolbarClickListener implements View.OnClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public final void onClick(final View v) {
            // One switch serves every toolbar view; an id not listed falls to default and does
            // nothing.
            switch (v.getId()) {
                case R.id.btnVideo:
                    // The video choice dialog opens only when canAddVideo allows it for this
                    // container with the count 1.
                    if (VideoAttachHelper.canAddVideo(
                            getActivity(), CommentFragment.this
                                    .imageContainer, 1)) {
                        final android.support.v4.app.Fragment fragment =
                                CommentFragment.this;
                        // Item 0 is pick and item 1 is record; VideoPickerListener receives that
                        // index, and its results come back through onActivityResult.
                        new android.support.v7.app.AlertDialog.Builder(fragment.getContext())
                                .setItems(new CharSequence[]{fragment.
                                                getString(R.string.pick_video),
                                                fragment.getString(R.string.record_video)},
                                        new VideoPickerListener(fragment)).show();
                    } break;
                case R.id.btnAudio:
                    // The recorder opens in mode 0 with no item id; onAudioSelected reopens it in
                    // mode 1 for an existing item.
                    if (AudioUtils.canAttachAudio(getActivity(),
                            imageContainer, 1)) {
                        AudioPickerDialog.showRecorderFragment(getActivity(),
                                getFragmentManager(), 0,
                                null);
                    } break;
                case R.id.btnCamera:
                    // Request codes 0 and 1 here must match the cases in onActivityResult that add
                    // the image to the container.
                    ImagePicker.checkAndPickFromFragment(CommentFragment.this, imageContainer,
                            0);
                    break;
                case R.id.btnGallery:
                    ImagePicker.checkAndPickFromFragment(CommentFragment.this, imageContainer,
                            1);
                    break;
                case R.id.layoutType:
                case R.id.btnCommentSecret:
                case R.id.btnCommentSocial:
                    // The toast announces the mode being switched to, so it is chosen from the old
                    // value before setAnonymous flips it.
                    AppUtils.showToast(getActivity(),
                            anonymous ? R.string.comment_realname
                                    : R.string.comment_anonymous);
                    setAnonymous(!anonymous);
                    break;
                case R.id.btnDone:
                    // The keyboard is hidden before validation so any error message is not
                    // covered.
                    AppUtils.hideKeyboard(getActivity());
                    if (isModifying) {
                        final CommentFragment fragment = CommentFragment.this;
                        final android.support.v4.app.FragmentActivity activity = fragment.getActivity();
                        final String text = fragment.commentInput.getText().toString();
                        // Nothing is sent when validation fails; the check sees both the text and
                        // the attachments in the container.
                        if (PostPlusCommentActivity.validateComment(activity, text,
                                fragment.imageContainer)) {
                            HttpRequestTask request = new HttpRequestTask(
                                    activity, false, new RequestStartListener() {
                                @Override
                                public final void onStart() {
                                    fragment.showProgress(fragment.getString(R.string.comment_modifying) + "...", false);
                                }
                            });
                            request.listener = new ResponseListener() {
                                @Override
                                public final void onResponse(HttpResponse response,
                                                             JSONObject data) {
                                    // Progress is hidden before the isAdded check so the dialog
                                    // closes even if the fragment has been detached; the rest runs
                                    // only while attached.
                                    fragment.hideProgress();
                                    if (fragment.isAdded()) {
                                        // Success needs a response, a JSON object with result true
                                        // and a body object; a missing body gets the
                                        // unable-to-modify toast.
                                        if (response != null && data != null &&
                                                data.optBoolean("result")) {
                                            JSONObject body = data.optJSONObject("body");
                                            if (body != null) {
                                                PostTypeUtils.saveLastCommentTime(fragment.getActivity());
                                                // On edit success an activity that is a CommentBase
                                                // is given the edited comment's id. The new-reply
                                                // path notifies finishListener instead.
                                                if (activity instanceof CommentBase) {
                                                    ((CommentBase) activity).onCommentEdited(
                                                            fragment.commentData.id);
                                                }
                                                // After the edited id has been passed on, a
                                                // confirmation is shown and this screen is popped to
                                                // return to the list.
                                                AppUtils.showToast(activity, R.string.comment_has_modified);
                                                // Any exception thrown by popBackStack() is swallowed after the
                                                // success toast.
                                                try { fragment.getFragmentManager().popBackStack(); } catch (Exception e) {  }
                                            } else AppUtils.showToast(activity,
                                                    R.string.comment_unable_to_modify);
                                        } else if (AppUtils.handleErrorResponse(activity,
                                                response, data) == null) {
                                            // The generic failure toast appears only when
                                            // handleErrorResponse returns null for the response.
                                            AppUtils.showToast(activity,
                                                    R.string.unable_to_comment);
                                        }
                                    }
                                }
                            };
                            // Audio ids and video media ids go together into the one attachment
                            // list, while the video items are collected separately for the draft.
                            ArrayList<AudioAttachment> audio = new ArrayList<>();
                            audio.addAll(AudioUtils.getAudioIds(fragment.imageContainer));
                            audio.addAll(VideoAttachHelper.collectVideoMediaIds(fragment.imageContainer));
                            ArrayList<VideoMedia> videos = VideoAttachHelper.collectVideoItems(
                                    fragment.imageContainer);
                            // Mentions come from the watcher, which holds both the prefilled spans
                            // and any added while editing.
                            PostDraft postDraft = fragment.textWatcher != null ?
                                    new PostDraft(text, ImagePicker.collectImageIds(fragment.imageContainer),
                                            audio, fragment.textWatcher.getMentions(), videos) :
                                    new PostDraft(text, ImagePicker.collectImageIds(fragment.imageContainer),
                                            audio, videos);
                            // Send the modified comment to the server side
                            final String COMMAND_MODIFY_COMMENT = fragment.anonymous ?
                                    "update_anonymous_comment" : "update_realname_comment";
                            // The edited comment's id is the only extra argument; the text travels
                            // inside the draft.
                            RpcRequest command = new RpcRequest(COMMAND_MODIFY_COMMENT, postDraft)
                                    .addToArgs(fragment.commentData.id);
                            request.execute(command);
                        }
                    } else {
                        // Post the comment normally
                        final CommentFragment fragment = CommentFragment.this;
                        final android.support.v4.app.FragmentActivity activity = fragment.getActivity();
                        final String text = fragment.commentInput.getText().toString();
                        // If validation passed, the request will be executed
                        if (PostPlusCommentActivity.validateComment(activity, text,
                                fragment.imageContainer)) {
                            // Same request flow as editing, but the success path notifies
                            // finishListener instead of CommentBase.
                            HttpRequestTask request = new HttpRequestTask(
                                    activity, false, new RequestStartListener() {
                                @Override
                                public final void onStart() {
                                    fragment.showProgress(fragment.getString(R.string.posting_comment) + "...",
                                            false);
                                }
                            });
                            request.listener = new ResponseListener() {
                                @Override
                                public final void onResponse(HttpResponse response,
                                                             JSONObject data) {
                                    fragment.hideProgress();
                                    if (fragment.isAdded()) {
                                        if (response != null && data != null &&
                                                data.optBoolean("result")) {
                                            JSONObject body = data.optJSONObject("body");
                                            if (body != null) {
                                                PostTypeUtils.saveLastCommentTime(fragment.getActivity());
                                                // The listener is optional; the toast and back-stack
                                                // pop happen whether or not it is set.
                                                if (fragment.finishListener != null) {
                                                    fragment.finishListener.onFinished();
                                                }
                                                AppUtils.showToast(activity, R.string.comment_posted);
                                                try { fragment.getFragmentManager().popBackStack(); } catch (Exception e) {  }
                                            } else AppUtils.showToast(activity, R.string.unable_to_comment);
                                        } else if (AppUtils.handleErrorResponse(activity,
                                                response, data) == null) {
                                            AppUtils.showToast(activity, R.string.unable_to_comment);
                                        }
                                    }
                                }
                            };
                            // Attachments are gathered from the container the same way as in the
                            // edit path.
                            ArrayList<AudioAttachment> audio = new ArrayList<>();
                            audio.addAll(AudioUtils.getAudioIds(fragment.imageContainer));
                            audio.addAll(VideoAttachHelper.collectVideoMediaIds(fragment.imageContainer));
                            ArrayList<VideoMedia> videos = VideoAttachHelper.collectVideoItems(
                                    fragment.imageContainer);
                            MediaPostContent postContent = fragment.textWatcher != null ?
                                    new MediaPostContent(ImagePicker.collectImageIds(fragment.imageContainer),
                                            audio, fragment.textWatcher.getMentions(), videos) :
                                    new MediaPostContent(ImagePicker.collectImageIds(fragment.imageContainer),
                                            audio, videos);
                            // Post the comment to the server side
                            RpcRequest command = new RpcRequest("reply_comment", postContent)
                                    .addToArgs(fragment.commentId)
                                    .addToArgs(PostTypeUtils.postTypeName(fragment.secretButton.isSelected()))
                                    .addToArgs(text);
                            request.execute(command);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored only in reply mode; edit mode always takes the type from the comment being
        // edited.
        outState.putBoolean(keyType, anonymous);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pops the top back-stack entry if there is one; the delete-image, audio-delete and audio-save
     * paths use it to close the overlay that was pushed over this screen.
     */
    @Override
    public final void onRecordingCancelled() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Looks for the first child whose UploadState path equals the id ignoring case, cancels its
     * upload and removes it. A null id or no match gives a toast; a removal also pops the preview
     * that showImage pushed.
     */
    @Override
    public final void onDeleteImage(String imageId) {
        // Retrieve the string to be imageId to remove it in ui
        boolean removedItem = false;
        if (imageId != null)
        {
            for (int i = 0; i < imageContainer.getChildCount(); i ++)
            {
                View view = imageContainer.getChildAt(i);
                if (view.getTag() instanceof UploadState)
                {
                    // Cancel uploading if previous uploading items found
                    UploadState uploading = (UploadState) view.getTag();
                    if (uploading.imagePath.equalsIgnoreCase(imageId))
                    {
                        // Cancel possible uploading request
                        ImagePicker.cancelImageUpload(uploading);
                        // Remove the item from layout
                        imageContainer.removeView(view);
                        removedItem = true; break;
                    }
                }
            }
        }
        if (!removedItem)
            AppUtils.showToast(getActivity(), R.string.gallery_cannot_remove_photo);
        else onRecordingCancelled();
    }

    /**
     * The preview is added over this fragment instead of replacing it, so popping it returns here;
     * commitAllowingStateLoss lets it commit after state is saved, at the cost of the transaction
     * not being restored.
     */
    @Override
    public final void showImage(String imagePath) {
        UploadingImageFragment uploadingImageFragment =
                UploadingImageFragment.newInstance(imagePath);
        android.support.v4.app.FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.add(R.id.fragment_container,
                uploadingImageFragment,
                uploadingImageFragment.getClass().getName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Required by an implemented interface; this screen has nothing to do here.
     */
    @Override
    public final void onViewReady() {

    }

    /**
     * Required by an implemented interface; there are no controls to show.
     */
    @Override
    public final void showControls() {

    }

    /**
     * Required by an implemented interface; there are no controls to hide.
     */
    @Override
    public final void hideControls() {

    }

    /**
     * The audio chain runs prepare, upload, then post-upload; each step relabels the item found by
     * id. The isAdded guards matter because getString fails when the fragment is not attached.
     */
    @Override
    public final void onAudioPreUploadStart(String id) {
        if (isAdded())
            AudioUtils.updateUploadProgress(id, imageContainer,
                    getString(R.string.audio_preparing));
    }

    /**
     * A successful prepare starts the real upload with the prepared paths; the item is found by
     * the recording's file name.
     */
    @Override
    public final void onAudioPreUploadSuccess(RecordingState state, String html5Path,
                                    String coverPhotoId, String coverPhotoPath,
                                    String m4aPath) {
        if (isAdded()) {
            AudioUtils.updateUploadProgress(state.fileName,
                    imageContainer, getString(R.string.audio_prepared));
            if (audioHelper != null)
                audioHelper.uploadFile(state, html5Path, coverPhotoId, coverPhotoPath,
                        m4aPath);
        }
    }

    @Override
    public final void onAudioPreUploadError(String id) {
        if (isAdded()) {
            AudioUtils.updateUploadProgress(id, imageContainer,
                    getString(R.string.audio_prepare_failed));
        }
    }

    @Override
    public final void onAudioUploadStart(String id) {
        if (isAdded()) {
            AudioUtils.updateUploadProgress(id, imageContainer,
                    getString(R.string.audio_uploading));
        }
    }

    /**
     * A finished upload is passed back to the helper for the final step, which reports through the
     * post-upload callbacks.
     */
    @Override
    public final void onAudioUploadSuccess(RecordingState state, String html5Url,
                                        String mobileUrl, String coverPhotoUrl,
                                        String coverPhotoPath) {
        if (isAdded()) {
            AudioUtils.updateUploadProgress(state.fileName,
                    imageContainer, getString(R.string.audio_uploaded));
            if (audioHelper != null)
                audioHelper.finishUpload(state, html5Url, mobileUrl,
                        coverPhotoUrl);
        }
    }

    @Override
    public final void onAudioUploadError(String id) {
        if (isAdded()) {
            new StringBuilder("activity = ").append(getActivity());
            AudioUtils.updateUploadProgress(id, imageContainer,
                    getString(R.string.audio_upload_failed));
        }
    }

    @Override
    public final void onAudioPostUploadStart(String id) {
        if (isAdded())
            AudioUtils.updateUploadProgress(id, imageContainer,
                    getString(R.string.audio_post_uploading));
    }

    /**
     * Here the item is located by the html5 URL instead of a local id.
     */
    @Override
    public final void onAudioPostUploadSuccess(String html5Url) {
        if (isAdded())
            AudioUtils.updateUploadProgress(html5Url, imageContainer,
                    getString(R.string.media_upload_done));

    }

    @Override
    public final void onAudioPostUploadError(String id) {
        if (isAdded())
            AudioUtils.updateUploadProgress(id, imageContainer,
                getString(R.string.audio_post_upload_failed));
    }

    /**
     * Closes the recorder first, then removes the audio item and passes mediaButtons along with
     * it.
     */
    @Override
    public final void onAudioDeleted(String itemsId) {
        if (isAdded()) {
            onRecordingCancelled();
            AudioUtils.removeAudio(imageContainer, itemsId,
                    mediaButtons);
        }
    }

    /**
     * Reopens the recorder in mode 1 for the tapped item.
     */
    @Override
    public final void onAudioSelected(String itemsId) {
        if (isAdded())
            AudioPickerDialog.showRecorderFragment(getActivity(),
                    getFragmentManager(), 1, itemsId);
    }

    /**
     * Without a network the recorder stays open with a toast; with one it closes and the recording
     * is added as an uploading item.
     */
    @Override
    public final void onAudioSaved(String path) {
        if (isAdded()) {
            // Check network connection and upload the audio
            if (AppUtils.checkNetwork(getActivity())) {
                onRecordingCancelled();
                AudioUtils.addUploadingAudio(getActivity(), path,
                        imageContainer, false, mediaButtons, this, audioHelper);
            } else AppUtils.showToast(getActivity(), R.string.error_no_network);
        }
    }

    /**
     * Required by an implemented interface; discarding needs no action here.
     */
    @Override
    public final void onRecordingDiscarded() {}

    @Override
    public final void onStopRecording() {}

    /**
     * Opens a preview for the chosen file; onVideoReady later adds it to the container.
     */
    @Override
    public final void onVideoSelected(String path) {
        VideoAttachHelper.openVideoPreview(getActivity(), path);
    }

    /**
     * Adds the video as an uploading item next to the other attachments, with this fragment as the
     * listener for its progress.
     */
    @Override
    public final void onVideoReady(String path, String localId) {
        VideoAttachHelper.addVideoFromPath(getContext(), path, localId,
                imageContainer, false, mediaButtons, this, videoHelper);
    }

    /**
     * The video chain mirrors the audio one and reuses the audio prepare labels; unlike the audio
     * callbacks, these have no isAdded check.
     */
    @Override
    public final void onPreUploadStart(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.audio_preparing));
    }

    /**
     * A successful prepare starts the file upload; the item is keyed by the file path.
     */
    @Override
    public final void onPreUploadSuccess(VideoFile videoFile, String html5Path,
                                      String pictureId, String coverPath, String mimeType) {
        VideoAttachHelper.updateUploadProgress(videoFile.path, imageContainer,
                getString(R.string.audio_prepared));
        if (videoHelper != null) {
            videoHelper.uploadVideoFile(videoFile, html5Path,
                    pictureId, coverPath, mimeType);
        }
    }

    @Override
    public final void onPreUploadError(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.audio_prepare_failed));
    }

    @Override
    public final void onUploadStart(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.video_uploading));
    }

    /**
     * A finished upload hands the URLs to the helper for its post-upload step.
     */
    @Override
    public final void onUploadSuccess(VideoFile videoFile, String html5Url,
                                      String coverUrl, String mimeType) {
        VideoAttachHelper.updateUploadProgress(videoFile.path, imageContainer,
                getString(R.string.video_upload_done));
        if (videoHelper != null) {
            videoHelper.postUploadMedia(videoFile, html5Url,
                    coverUrl, mimeType);
        }
    }

    @Override
    public final void onUploadError(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.vidoe_upload_fail));
    }

    @Override
    public final void onPostUploadStart(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.audio_post_uploading));
    }

    @Override
    public final void onPostUploadSuccess(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.media_upload_done));
    }

    @Override
    public final void onPostUploadError(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.audio_post_upload_failed));
    }

    /**
     * These callbacks track the video cover image upload and use the cover label on the same item.
     */
    @Override
    public final void onImageUploadStart(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.video_cover));
    }

    @Override
    public final void onImageUploadSuccess(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.media_upload_done));
    }

    @Override
    public final void onImageUploadError(String localId) {
        VideoAttachHelper.updateUploadProgress(localId, imageContainer,
                getString(R.string.audio_post_upload_failed));
    }
}
