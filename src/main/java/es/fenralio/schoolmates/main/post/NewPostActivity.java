/*
 * Composes a post in one of three modes chosen from intent extras: a new post, a forward of
 * another post, or an edit of an existing post. onCreate binds the views and calls loadSchools.
 * The response to loadSchools fills the user's school list, fetches the post being edited if there
 * is one, replays saved instance state or the saved draft, and only then reveals the done button.
 * Image, audio and video attachments are child views of layoutImages, and the upload callbacks at
 * the end update those children by key. The done handler builds tags, visibility and media ids
 * from shared fields and sends update_realname_post or publish_post.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.callback.AudioActionListener;
import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.controller.AudioPickerDialog;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.audio.view.AudioFragment;
import es.fenralio.schoolmates.audio.view.contract.AudioView;
import es.fenralio.schoolmates.audio.upload.AudioUploader;
import es.fenralio.schoolmates.base.PermissionActivity;
import es.fenralio.schoolmates.main.CharacterOffsets;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.gallery.GalleryCallbacks;
import es.fenralio.schoolmates.main.gallery.UploadingImageFragment;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.SchoolResume;
import es.fenralio.schoolmates.model2.FeedStateEvent;
import es.fenralio.schoolmates.model2.PostHolder;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.school.SchoolPickerActivity;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.video.VideoAttachHelper;
import es.fenralio.schoolmates.video.callback.VideoListener;
import es.fenralio.schoolmates.video.callback.VideoUploadListener;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.model.VideoMedia;
import es.fenralio.schoolmates.video.upload.VideoAttachmentManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as listener for its own helpers: the audio uploader, video manager, image picker and tag
 * watcher are all given this activity, so their progress and selection callbacks arrive in the
 * methods below.
 */
public class NewPostActivity extends PermissionActivity implements AudioRecorderView, AudioActionListener,
        GalleryCallbacks, Dimensioned, VideoListener, VideoUploadListener {
    private final String tag = getClass().getSimpleName();
    private View rootView;
    private View menuBar;
    private View bottomBar;
    private View btnReturn;
    private View btnAudio;
    private View btnVideo;
    private View btnCamera;
    private View btnGallery;
    View btnDone;
    View btnRetry;
    View btnSecret;
    View btnSocial;
    View layoutIntermediate;
    ImageView imgOverlay;
    ProgressBar progressWait;
    View layoutType;
    ViewGroup mediaButtons;
    View layoutSelection;
    private View layoutVisibility;
    TextView txtVisibility;
    ViewGroup layoutImages;
    EditText txtContent;
    PopupWindow visibilityPopup;
    ViewGroup layoutTagFrom;
    ViewGroup layoutTagTo;
    private ViewGroup layoutSchoolTags;
    private ViewGroup layoutSocial;
    ScrollView scrollTagFrom;
    ScrollView scrollTagTo;
    /**
     * The user's own schools, parsed from the loadSchools response and then sorted; null until
     * that response arrives. isSchoolSelected and containsSchoolId both read it, so it must be set
     * before any tag is added or any post is checked.
     */
    private List<School> schools;
    /**
     * Written only through setAnonymous, which keeps it equal to the selected state of btnSecret;
     * the done handler reads the button, not this field.
     */
    private boolean anonymous;
    /**
     * Real-name visibility choice: true sends everyone, false sends friends. Anonymous posts send
     * no visibility at all, so the value is ignored for them.
     */
    boolean everyoneVisibility = false;
    /**
     * Set once publish_post succeeds, so onPause stops saving the draft text that was just
     * cleared.
     */
    boolean published = false;
    TagSuggestWatcher atTagWatcher;
    /**
     * Target of the next school picker result: pickSchools stores the from or to group and its
     * scroll view here, and onActivityResult adds the picked school to whichever pair was stored
     * last.
     */
    private ViewGroup pendingTagGroup;
    private ScrollView pendingTagScroll;
    private boolean forwarding;
    /**
     * Null when the intent has no KEY_ORIGINAL_POST_ID extra; otherwise passed unchanged into the
     * ReshareRequest sent with publish_post.
     */
    Long originalPostId;
    /**
     * Starting anonymous mode, true unless the intent says otherwise; forwarding forces it to
     * false, and restored state may overwrite it.
     */
    boolean viewingSecret = true;
    AudioUploader audioManager;
    VideoAttachmentManager videoManager;
    /**
     * True exactly when modifyPostId is not -1. When set, the done button sends
     * update_realname_post instead of publish_post, the type controls are locked, and onPause
     * never saves a draft.
     */
    boolean modifying;
    long modifyPostId;

    /**
     * Bundle keys shared by onSaveInstanceState and applyRestoredState. keyType holds the
     * anonymous flag, which is read back into viewingSecret.
     */
    private final String keyMessage = "KEY_MESSAGE";
    private final String keyType = "KEY_TYPE";
    private final String keyFromTag = "KEY_FROM_TAG";
    private final String keyToTag = "KEY_TO_TAG";
    private final String keyAtTag = "KEY_AT_TAG";
    private final String keyVisibility = "KEY_VISIBILITY";

    /** Activity结果回调 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results add content; a cancelled result is handled solely for request
        // code 12003 further down.
        if (resultCode == Activity.RESULT_OK) {
            // Request 10 carries the picked school id. -1999 is the default that marks the extra
            // as absent, and an id that FeedMessageCache does not know is ignored.
            if (requestCode == 10) {
                long schoolId = data.getLongExtra("KEY_PICKED_SCHOOL_ID", -1999);
                if (schoolId != -1999) {
                    School school = FeedMessageCache.getSchoolInfo(schoolId);
                    if (school != null) {
                        new StringBuilder("onActivityResult - tag = ").append(school.short_name);
                        // Depends on pickSchools having stored pendingTagGroup and
                        // pendingTagScroll; addSchoolTag returns at once if the group is still
                        // null.
                        addSchoolTag(school, pendingTagGroup, pendingTagScroll);
                    }
                }
            } else {
                switch (requestCode) {
                    case 12003:
                    case 12004:
                        VideoAttachHelper.onVideoPicked(null, this, data);
                        break;
                    case 12001:
                        VideoAttachHelper.deliverVideoFromIntent(data, this);
                        break;
                    // 0 and 1 are the values the camera and gallery buttons pass as the last
                    // argument to ImagePicker.checkAndPick.
                    case 0:
                    case 1:
                        ImagePicker.addImageToGroup(this, requestCode, data,
                                layoutImages, this);
                        break;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 12003
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reached only for a cancelled 12003 result on Android 6.0 or later, where the message
            // about the camera video permission is shown.
            AppUtils.showToast(this, R.string.permission_camera_video);
        }
    }

    /** Activity创建 */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.logActivityName(this);
        setContentView(R.layout.activity_new_post2);
        rootView = findViewById(R.id.root);
        de.greenrobot.event.EventBus.getDefault().register(this);
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // With extras present, each missing key defaults to a new anonymous post:
            // viewingSecret true, not forwarding, and modify id -1.
            this.viewingSecret = extras.getBoolean("isViewingSecret", true);
            this.forwarding = extras.getBoolean("KEY_IS_FORWARD", false);
            this.modifyPostId = extras.getLong("KEY_MODIFY_POST_ID", -1L);
            this.modifying = this.modifyPostId != -1L;
            // containsKey is checked so that a missing extra gives null rather than the 0 default
            // of getLong.
            if (extras.containsKey("KEY_ORIGINAL_POST_ID"))
                this.originalPostId = extras.getLong("KEY_ORIGINAL_POST_ID", 0L);
            else this.originalPostId = null;
            // A forward always starts in real-name mode, whatever isViewingSecret said.
            if (this.forwarding) this.viewingSecret = false;
        }
        // When both forwarding and modifying are set, the forward title wins.
        if (this.forwarding)
            ((TextView) this.findViewById(R.id.txtTitle)).setText(getString(R.string.forward));
        else if (this.modifying)
            ((TextView) this.findViewById(R.id.txtTitle)).setText(getString(R.string.modify_post));
        else ((TextView) this.findViewById(R.id.txtTitle)).setText(getString(R.string.new_post));

        this.layoutIntermediate = findViewById(R.id.layout_intermediate);
        this.imgOverlay = (ImageView) findViewById(R.id.imgOverlay);
        this.progressWait = (ProgressBar) findViewById(R.id.progWait);
        this.mediaButtons = (ViewGroup) findViewById(R.id.mediaButtons);
        this.layoutSelection = findViewById(R.id.layoutSelection);
        this.menuBar = findViewById(R.id.layoutMenuBar);
        this.bottomBar = findViewById(R.id.layoutBottomBar);
        this.btnReturn = findViewById(R.id.btnReturn);
        this.btnAudio = findViewById(R.id.btnAudio);
        this.btnVideo = findViewById(R.id.btnVideo);
        this.btnVideo.setVisibility(View.VISIBLE);
        this.btnCamera = findViewById(R.id.btnCamera);
        this.btnGallery = findViewById(R.id.btnGallery);
        this.btnRetry = findViewById(R.id.btnRetry);
        this.btnDone = findViewById(R.id.btnDone);
        // Kept hidden until loadSchools succeeds, so nothing can be sent before the school list
        // that the done checks read is available.
        this.btnDone.setVisibility(View.GONE);
        this.layoutType = findViewById(R.id.layoutType);
        this.btnSecret = findViewById(R.id.btnSecret);
        this.btnSocial = findViewById(R.id.btnSocial);
        this.layoutVisibility = findViewById(R.id.layoutVisibility);
        this.txtVisibility = (TextView) findViewById(R.id.txtVisibility);
        this.layoutSchoolTags = (ViewGroup) findViewById(R.id.layoutSchoolTags);
        this.layoutSocial = (ViewGroup) findViewById(R.id.layoutSocial);
        this.layoutTagFrom = (ViewGroup) findViewById(R.id.layoutTagFrom);
        this.layoutTagTo = (ViewGroup) findViewById(R.id.layoutTagTo);
        this.scrollTagFrom = (ScrollView) findViewById(R.id.scrollTagFrom);
        this.scrollTagTo = (ScrollView) findViewById(R.id.scrollTagTo);
        this.txtContent = (EditText) findViewById(R.id.txtContent);
        // The watcher gets the max_length_post limit and is attached as a text listener. Later
        // code detaches it around every programmatic setText and attaches it again afterwards.
        this.atTagWatcher = new TagSuggestWatcher(this, this.txtContent,
                this.rootView, this, this.getResources().getInteger(R.integer.max_length_post));
        this.txtContent.addTextChangedListener(this.atTagWatcher);
        this.layoutImages = (LinearLayout) findViewById(R.id.layoutImages);
        this.audioManager = new AudioUploader(this, this);
        this.videoManager = new VideoAttachmentManager(this, this);
        // Must run after every view it styles has been bound above, because setAnonymous touches
        // the bars, buttons and both tag sections.
        this.setAnonymous(this.viewingSecret);
        this.everyoneVisibility = false;
        this.txtVisibility.setText(getString(R.string.friend));
        // Retry replays loadSchools with the original savedInstanceState, so state from before a
        // recreation can still be restored after a failed first load.
        this.btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                if (AppUtils.checkNetwork(NewPostActivity.this))
                    loadSchools(savedInstanceState);
                else AppUtils.showToast(NewPostActivity.this, R.string.error_no_network);
            }
        });
        this.loadSchools(savedInstanceState);
    }

    /** 添加学校标签 */
    private void addSchoolTags(ViewGroup viewGroup, ScrollView scrollView, ArrayList<Long> tagIds) {
        // Null ids and ids missing from FeedMessageCache are skipped. Ids already shown in the
        // group are dropped by addSchoolTag.
        if (tagIds == null || viewGroup == null || scrollView == null) return;
        Iterator<Long> iterator = tagIds.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Long id = iterator.next();
            if (id == null) continue;
            School school = FeedMessageCache.getSchoolInfo(id);
            if (school != null) {
                addSchoolTag(school, viewGroup, scrollView);
            }
        }

    }

    /** 收集学校Id列表 */
    private static ArrayList<Long> collectTagIds(ViewGroup parent) {
        // Only children tagged with a School are collected, so any other child is left out.
        // Example: children tagged A, B and one untagged child give the ids of A and B.
        ArrayList tagIds = new ArrayList();
        for(int i = 0; i < parent.getChildCount(); ++i) {
            Object tag = parent.getChildAt(i).getTag();
            if(tag != null && tag instanceof School) {
                tagIds.add(((School) tag).id);
            }
        }
        return tagIds;
    }

    /** 学校列表加载 */
    private void loadSchools(final Bundle savedInstanceState) {
        // SHOW_ALL covers the form with the overlay and progress bar while loading. Success
        // switches to HIDE_ALL and failure to SHOW_PARTIAL.
        AppUtils.applyVisibilityState(this.layoutIntermediate, this.imgOverlay, this.progressWait,
                this.btnRetry, AppUtils.VisibilityState.SHOW_ALL);
        HttpRequestTask httpRequestTask = new HttpRequestTask(this, false, null);
        httpRequestTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject responseBody) {
                boolean error = true;
                // Success needs result true and a body array whose first element is itself an
                // array; that inner array holds the school resumes.
                if(response != null && responseBody != null && responseBody.optBoolean("result")
                        && responseBody.optJSONArray("body") != null && responseBody.optJSONArray("body").optJSONArray(0) != null) {
                    JSONArray schoolsArray = responseBody.optJSONArray("body");
                    new StringBuilder("studied list json string: ").append(schoolsArray.toString());
                    JSONArray studiedSchoolArray = schoolsArray.optJSONArray(0);

                    //加载学校列表
                    schools = new ArrayList();
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    for (int i = 0; i < studiedSchoolArray.length(); ++i) {
                        JSONObject object = studiedSchoolArray.optJSONObject(i);
                        // Each entry is parsed on its own, and an entry Gson cannot parse is
                        // skipped. If entry 0 fails, no default from tag is added.
                        try {
                            SchoolResume sr = gson.fromJson(object.toString(), SchoolResume.class);
                            schools.add(sr.school);
                            // Only the first school of the unsorted response becomes the default
                            // from tag. schools is assigned before this call because addSchoolTag
                            // reads it through isSchoolSelected, and the sort runs after the loop,
                            // so it does not change the default.
                            if (i == 0)
                                addSchoolTag(sr.school, layoutTagFrom, scrollTagFrom);
                        } catch (com.google.gson.JsonSyntaxException e) {
                        }
                    }

                    //排序
                    schools = AppUtils.sortSchools(schools);
                    Bundle restoredState = savedInstanceState;
                    // Without cached school data the cache is refreshed once (the bundled list is
                    // imported at once, the network pages follow). After that refresh the saved
                    // state is dropped, so the restored text, tags and mentions are not applied. A
                    // new post then falls back to the saved draft text.
                    if (!FeedMessageCache.hasSchoolData(NewPostActivity.this)) {
                        FeedMessageCache.refreshSchools(NewPostActivity.this, true);
                        restoredState = null;
                    }
                    final Bundle state = restoredState;

                    //显示要修改的帖子
                    if (modifying) {
                        // Edit mode fetches the post first. Restored state is applied only once
                        // the fetched content is in place, so edits from before a recreation
                        // replace the server copy.
                        PostTypeUtils.fetchPostById(NewPostActivity.this, modifyPostId, new PostSelectionListener() {
                            @Override public final void onSelected(Post post) {
                                setAnonymous(PostTypeUtils.isAnonymous(post.post_type));
                                // Author type cannot change on an edit, so the type buttons are
                                // disabled and the type and selection layouts are hidden.
                                btnSecret.setEnabled(false);
                                btnSocial.setEnabled(false);
                                layoutSelection.setVisibility(View.GONE);
                                layoutType.setVisibility(View.GONE);
                                // A null visibility keeps the friend default set in onCreate.
                                if (post.visibility != null) {
                                    if (PostTypeUtils.isVisibilityEveryone(post.visibility)) {
                                        everyoneVisibility = true;
                                        txtVisibility.setText(getString(R.string.everyone));
                                    } else {
                                        everyoneVisibility = false;
                                        txtVisibility.setText(getString(R.string.friend));
                                    }
                                }

                                //关闭@监听
                                if (atTagWatcher != null) txtContent.removeTextChangedListener(atTagWatcher);

                                //设置内容
                                txtContent.setText(post.text);

                                //显示图片资源
                                ImagePicker.restoreImageThumbnails(NewPostActivity.this, layoutImages, post.img_list);
                                //显示音频资源
                                AudioUtils.showPostAudios(NewPostActivity.this, layoutImages, mediaButtons, NewPostActivity.this, audioManager, post.media_list);
                                //显示视频资源
                                VideoAttachHelper.addMp4MediaList(NewPostActivity.this, layoutImages, mediaButtons, NewPostActivity.this, videoManager, post.media_list, post.video_thumbnail_list);

                                //显示@
                                if (atTagWatcher != null && post.tag_list != null && post.tag_list.at != null && !post.tag_list.at.isEmpty()) {
                                    // The watcher was detached before setText so that it does not
                                    // see the programmatic change. It is attached again only after
                                    // all spans are set.
                                    SpannableStringBuilder text = (SpannableStringBuilder) txtContent.getText();
                                    UserHighlightSpan span;
                                    for (Mention tag : post.tag_list.at) {
                                        // Server mention offsets are treated as inclusive at both
                                        // ends, hence end + 1. Example: start 4 and end 9
                                        // highlight characters 4 to 9, and the name is
                                        // substring(4, 10).
                                        span = new UserHighlightSpan(Color.argb(255, 226, 241, 252), tag.uid, post.text.substring(tag.start.intValue(), tag.end.intValue() + 1));
                                        atTagWatcher.addMention(span);
                                        text.setSpan(span, tag.start.intValue(), tag.end.intValue() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    // Putting the span-bearing text back and selecting its length
                                    // leaves the caret after the restored content.
                                    txtContent.setText(text);
                                    txtContent.setSelection(text.length());
                                }

                                //打开@监听
                                if (atTagWatcher != null) txtContent.addTextChangedListener(atTagWatcher);

                                // Runs after the post is shown, so saved state replaces the
                                // fetched text, tags and mentions. The done button appears only
                                // after this.
                                applyRestoredState(state);
                                btnDone.setVisibility(View.VISIBLE);
                                AppUtils.applyVisibilityState(layoutIntermediate, imgOverlay, progressWait,
                                        btnRetry, AppUtils.VisibilityState.HIDE_ALL);
                            }
                        });
                    } else {
                        // Without a post to fetch, saved state or the draft is applied at once on
                        // the UI thread, and then the form is revealed.
                        runOnUiThread(new Runnable() {
                            @Override public final void run() {
                                applyRestoredState(state);
                                btnDone.setVisibility(View.VISIBLE);
                                AppUtils.applyVisibilityState(layoutIntermediate, imgOverlay, progressWait,
                                        btnRetry, AppUtils.VisibilityState.HIDE_ALL);
                            }
                        });
                    }
                    // Reached once the body was accepted, even if no entry could be parsed.
                    error = false;
                }
                // btnDone was never shown on this path, so nothing can be sent until a retry
                // succeeds.
                if(error) {
                    AppUtils.handleErrorResponse(NewPostActivity.this, response, responseBody);
                    AppUtils.applyVisibilityState(layoutIntermediate, imgOverlay, progressWait,
                            btnRetry, AppUtils.VisibilityState.SHOW_PARTIAL);
                }
            }
        };
        RpcRequest request = new RpcRequest("page_user_school_resumes")
                .addToArgs(1).addToArgs(Integer.MAX_VALUE);
        httpRequestTask.start(request);
    }

    /** 显示恢复的状态 */
    private void applyRestoredState(Bundle savedInstanceState) {
        // With no saved state, a new post or forward gets the saved draft text, while an edit
        // keeps the text of the fetched post.
        if(savedInstanceState != null) {
            String message = savedInstanceState.getString(keyMessage);
            // The watcher is detached while text and spans are rebuilt, and attached again at the
            // end.
            if (this.atTagWatcher != null) this.txtContent.removeTextChangedListener(this.atTagWatcher);
            if (message != null) txtContent.setText(message);
            else txtContent.setText("");
            // keyType holds the anonymous flag written by onSaveInstanceState; the current
            // viewingSecret is only the fallback.
            this.viewingSecret = savedInstanceState.getBoolean(keyType, this.viewingSecret);
            this.setAnonymous(this.viewingSecret);

            // A missing key reads as false, which means friends.
            this.everyoneVisibility = savedInstanceState.getBoolean(keyVisibility);
            this.txtVisibility.setText(everyoneVisibility ? getString(R.string.everyone) : getString(R.string.friend));

            // Restored tags are added next to those already shown. The default from tag added by
            // loadSchools is not repeated, because addSchoolTag rejects an id already present.
            this.addSchoolTags(this.layoutTagFrom, this.scrollTagFrom, (ArrayList) savedInstanceState.getSerializable(keyFromTag));
            this.addSchoolTags(this.layoutTagTo, this.scrollTagTo, (ArrayList) savedInstanceState.getSerializable(keyToTag));
            if (this.atTagWatcher != null) {
                ArrayList<Mention> atTags = savedInstanceState.getParcelableArrayList(keyAtTag);
                TagSuggestWatcher watcher = this.atTagWatcher;
                if (atTags != null && !atTags.isEmpty()) {
                    SpannableStringBuilder text = (SpannableStringBuilder) watcher.editText.getText();
                    ArrayList<Integer> starts = new ArrayList<>();
                    ArrayList<Integer> ends = new ArrayList<>();
                    for (Mention mention : atTags) {
                        starts.add(mention.start);
                        ends.add(mention.end);
                    }
                    //将保存的@位置对应到当前文本中的位置
                    SparseIntArray[] offsets = CharacterOffsets.mapCharacterOffsets(text.toString(), starts, ends);
                    for (Mention mention : atTags) {
                        if (mention != null) {
                            // A mention whose start or end has no mapping gets no span and is not
                            // added to the watcher.
                            int start = offsets[0].get(mention.start.intValue(), -1);
                            int end = offsets[1].get(mention.end.intValue(), -1);
                            if (start != -1 && end != -1) {
                                // Here end is exclusive, unlike the inclusive server offsets in
                                // the edit path, and the name leaves out the first character of
                                // the span. Example: start 5 and end 11 highlight 5 to 10, and the
                                // name is taken from 6 to 10.
                                CharSequence name = text.subSequence(start + 1, end);
                                UserHighlightSpan span = new UserHighlightSpan(Color.argb(255, 226, 241, 252), mention.uid, name.toString());
                                watcher.addMention(span);
                                text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                continue;
                            }
                            new StringBuilder("initAtTags - tag position wrong: ").append(mention.start).append(" ")
                                    .append(mention.end);
                        }
                    }
                    watcher.previousText = null;
                    watcher.editText.setText(text);
                    watcher.editText.setSelection(text.length());
                }
            }
            if (this.atTagWatcher != null) this.txtContent.addTextChangedListener(this.atTagWatcher);
        } else if (!this.modifying) {
            String lastPostText = PostTypeUtils.getSavedPostText(this);
            if (this.txtContent != null) this.txtContent.setText(lastPostText);
        }
    }

    /** 资源停止 */
    @Override protected void onStop() {
        super.onStop();
    }

    /** 销毁资源 */
    @Override protected void onDestroy() {
        // Unregistered before super.onDestroy, to pair the register in onCreate. Pending image
        // uploads in layoutImages are then cancelled and temporary image files removed.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
        ImagePicker.cancelUploadsInGroup(this.layoutImages);
        FileUtils.clearTempImages(this);
    }

    /** 点击事件 */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutVisibility:
                View anchor = this.layoutVisibility;
                // A new popup is built on each tap. The field keeps the latest one so that its
                // buttons and onConfigurationChanged can dismiss it.
                this.visibilityPopup = new PopupWindow(this);
                View popupView = getLayoutInflater().inflate(R.layout.popup_visibility, null);
                Button btnFriend = (Button) popupView.findViewById(R.id.btnFriend);
                btnFriend.setOnClickListener(new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        everyoneVisibility = false;
                        txtVisibility.setText(getString(R.string.friend));
                        DialogUtils.dismissPopup(visibilityPopup);
                    }
                });
                Button btnEveryone = (Button) popupView.findViewById(R.id.btnEveryone);
                btnEveryone.setOnClickListener(new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        everyoneVisibility = true;
                        txtVisibility.setText(getString(R.string.everyone));
                        DialogUtils.dismissPopup(visibilityPopup);
                    }
                });
                // The selected states mirror the current choice, so the popup opens with that
                // choice highlighted.
                btnFriend.setSelected(!this.everyoneVisibility);
                btnEveryone.setSelected(this.everyoneVisibility);
                this.visibilityPopup.setContentView(popupView);
                this.visibilityPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                this.visibilityPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                this.visibilityPopup.setOutsideTouchable(true);
                this.visibilityPopup.setFocusable(true);
                this.visibilityPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The popup is moved up by two item heights, one for each of its buttons. Example:
                // with a 48 px item height it opens 96 px above the bottom edge of the anchor.
                int popupOffset = this.getResources().getDimensionPixelSize(R.dimen.popup_item_height) * 2;
                this.visibilityPopup.showAsDropDown(anchor, 0, -popupOffset);
                break;
            case R.id.btnReturn:
                this.handleBackPress(); break;
            case R.id.btnAddFromSchool:
                // pickSchools records which group asked, so the picker result lands in the from or
                // to group that launched it.
                this.pickSchools(this.layoutTagFrom, this.scrollTagFrom); break;
            case R.id.btnAddToSchool:
                this.pickSchools(this.layoutTagTo, this.scrollTagTo); break;
            case R.id.btnVideo:
                // Video, audio, camera and gallery all pass 3 as the limit, checked against the
                // attachments already in layoutImages.
                if (VideoAttachHelper.canAddVideo(this, this.layoutImages, 3))
                    VideoAttachHelper.showVideoSourceDialog(this);
                break;
            case R.id.btnAudio:
                if (AudioUtils.canAttachAudio(this, this.layoutImages, 3)) {
                    AppUtils.hideKeyboard(this);
                    AudioPickerDialog.showRecorderFragment(this, this.getSupportFragmentManager(), 0, null);
                } break;
            case R.id.btnCamera:
                ImagePicker.checkAndPick(this, this.layoutImages, 3, 1, 0);
                break;
            case R.id.btnGallery:
                ImagePicker.checkAndPick(this, this.layoutImages, 3, 1, 1);
                break;
            case R.id.layoutType:
            case R.id.btnSecret:
            case R.id.btnSocial:
                // The toast names the mode being switched to: while not anonymous it shows the
                // anonymous message. Forwards use the share wording instead of the post wording.
                if (this.forwarding) AppUtils.showToast(this, !this.anonymous ? R.string.share_anonymous : R.string.share_realname);
                else AppUtils.showToast(this, !this.anonymous ? R.string.post_anonymous : R.string.post_realname);
                this.setAnonymous(this.anonymous == false);
                break;
            case R.id.btnDone:
                // Checks run for images, then audio, then video, and the first kind still
                // uploading or failed gives the toast.
                if (!ImageUtils.allImagesLoaded(this.layoutImages))
                    AppUtils.showToast(this, R.string.image_uploading_or_failed);
                else if (!AudioUtils.allMediaUploaded(this.layoutImages))
                    AppUtils.showToast(this, R.string.audio_uploading_or_failed);
                else if (!VideoAttachHelper.allVideosUploaded(this.layoutImages))
                    AppUtils.showToast(this, R.string.video_uploading_or_failed);
                else {
                    new StringBuilder("letter count: ").append(this.txtContent.length());
                    // The empty check counts every child of layoutImages, so a post with no text
                    // but only audio or video also passes.
                    if (this.txtContent.getText().toString().isEmpty() && this.layoutImages.getChildCount() <= 0) {
                        AppUtils.showToast(this, R.string.at_least_one_word_or_one_pic);
                    } else if (PostTypeUtils.canPublishPost(this)) {
                        // The mode is read from btnSecret's selected state, which setAnonymous
                        // keeps equal to the anonymous field.
                        final boolean isSecretMode = this.btnSecret.isSelected();
                        final String authorType = !isSecretMode ? "realname" : "anonymous";
                        final String content = this.txtContent.getText().toString();
                        PostTags tags = null;
                        String visibility = null;
                        // Real-name posts send a visibility and no school tags. Anonymous posts
                        // send school tags and a null visibility.
                        if (!isSecretMode) {
                            visibility = this.everyoneVisibility ? "everyone" : "friends";
                        } else {
                            //学校标签
                            ArrayList fromTags = new ArrayList();
                            boolean chooseSelf = false;
                            // From tags are valid only if at least one belongs to the user's own
                            // schools. An empty from list skips the check.
                            for(int i = 0; i < this.layoutTagFrom.getChildCount(); ++i) {
                                Object tag = this.layoutTagFrom.getChildAt(i).getTag();
                                if(tag != null && tag instanceof School) {
                                    School errorMsg = (School)tag;
                                    fromTags.add(new PostTag(errorMsg.id + "", errorMsg.short_name));
                                    if (!chooseSelf)
                                        chooseSelf = containsSchoolId(errorMsg.id, schools);
                                }
                            }
                            if (!chooseSelf && fromTags.size() > 0) {
                                // break leaves the switch, so nothing is sent and the form stays
                                // open for correction.
                                AppUtils.showToast(this, R.string.new_post_wrong_from_tag); break;
                            }
                            ArrayList toTags = new ArrayList();
                            for(int i = 0; i < this.layoutTagTo.getChildCount(); ++i) {
                                Object tag = this.layoutTagTo.getChildAt(i).getTag();
                                if(tag != null && tag instanceof School) {
                                    School school = (School)tag;
                                    toTags.add(new PostTag(school.id + "", school.short_name));
                                }
                            }
                            // With no school tags at all, a single placeholder to tag with id -1
                            // and an empty name is sent.
                            if(fromTags.isEmpty() && toTags.isEmpty())
                                toTags.add(new PostTag("-1", ""));
                            tags = new PostTags(fromTags, toTags);
                        }
                        // Mentions are sent in both modes. A real-name post with mentions gets a
                        // PostTags that holds only them.
                        if (this.atTagWatcher != null) {
                            ArrayList<Mention> atTags = this.atTagWatcher.getMentions();
                            if (!atTags.isEmpty()) {
                                if (tags == null) tags = new PostTags(atTags);
                                else tags.setAtList(atTags);
                            }
                        }

                        //发表草稿
                        final PostTags finalTags = tags;
                        final String visibilityType = visibility;
                        DialogUtils.createConfirmDialog(this, true, getString(R.string.publish_post) + "?",
                                new DialogInterface.OnClickListener() {
                                    @Override public final void onClick(DialogInterface dialog, int which) {
                                        // Audio ids come before video ids in the shared media
                                        // list, and video items are also collected separately with
                                        // their details.
                                        ArrayList mediaList = new ArrayList();
                                        mediaList.addAll(AudioUtils.getAudioIds(layoutImages));
                                        mediaList.addAll(VideoAttachHelper.collectVideoMediaIds(layoutImages));
                                        ArrayList<VideoMedia> videoList = VideoAttachHelper.collectVideoItems(layoutImages);
                                        ArrayList imgIdList = ImagePicker.collectImageIds(layoutImages);
                                        if (modifying) {
                                            // The start listener disables btnDone and shows
                                            // progress. Each response path hides progress and then
                                            // either finishes or enables the button again.
                                            HttpRequestTask httpRequestTask = new HttpRequestTask(NewPostActivity.this, false,
                                                    new RequestStartListener() {
                                                        @Override public final void onStart() {
                                                            btnDone.setEnabled(false);
                                                            showProgress(getString(R.string.post_now_modifying) + "...", false);
                                                        }
                                                    });
                                            httpRequestTask.listener = new ResponseListener() {
                                                @Override
                                                public void onResponse(HttpResponse response, JSONObject result) {
                                                    hideProgress();
                                                    // Success needs result true and a body object. The
                                                    // body is parsed as the updated Post and posted on
                                                    // the EventBus inside a PostHolder.
                                                    if(response != null && result != null && result.optBoolean("result")) {
                                                        JSONObject json = result.optJSONObject("body");
                                                        if(json != null) {
                                                            com.google.gson.Gson gson = new com.google.gson.Gson();
                                                            try {
                                                                // A body Gson cannot parse still counts as success:
                                                                // the event is skipped, but the toast and finish
                                                                // still follow.
                                                                Post errorMsg = gson.fromJson(json.toString(), Post.class);
                                                                de.greenrobot.event.EventBus.getDefault().post(new PostHolder(errorMsg));
                                                            } catch (com.google.gson.JsonSyntaxException e) {
                                                            }
                                                            AppUtils.showToast(NewPostActivity.this, R.string.post_modify_success_message);
                                                            NewPostActivity.this.finish();
                                                            return;
                                                        }
                                                    }
                                                    // Any other outcome shows an error dialog while the
                                                    // activity is still alive, and the user can try
                                                    // again.
                                                    if(NewPostActivity.this != null && !NewPostActivity.this.isFinishing())
                                                        showDialog(DialogUtils.createOkDialog(NewPostActivity.this, true,
                                                                getString(R.string.unable_to_modify_post),
                                                                getString(R.string.modify_post_dialog_result_title), null));
                                                    btnDone.setEnabled(true);
                                                }
                                            };
                                            PostPayload payload = new PostPayload(content,
                                                    finalTags, imgIdList, mediaList, videoList);
                                            // The edited post id goes as an extra argument after
                                            // the payload.
                                            RpcRequest request = new RpcRequest("update_realname_post", payload).addToArgs(modifyPostId);
                                            httpRequestTask.execute(request);
                                        } else {
                                            HttpRequestTask httpRequestTask = new HttpRequestTask(NewPostActivity.this, false,
                                                    new RequestStartListener() {
                                                        @Override public final void onStart() {
                                                            btnDone.setEnabled(false);
                                                            showProgress(getString(R.string.post_now_publishing) + "...", false);
                                                        }
                                                    });
                                            httpRequestTask.listener = new ResponseListener() {
                                                @Override
                                                public void onResponse(HttpResponse response, JSONObject result) {
                                                    hideProgress();
                                                    boolean error = true;
                                                    if(response != null && result != null && result.optBoolean("result")) {
                                                        result = result.optJSONObject("body");
                                                        if(result != null) {
                                                            // Set before the dialog, so a pause while the dialog
                                                            // is up does not save the draft again.
                                                            published = true;
                                                            if(authorType.equalsIgnoreCase("anonymous")) {
                                                                // Posted sticky, so a subscriber that registers
                                                                // after this activity closes still receives the mode
                                                                // that was published to.
                                                                de.greenrobot.event.EventBus.getDefault().postSticky(new FeedStateEvent(FeedStateEvent.PublishType.ANONYMOUS));
                                                            } else {
                                                                de.greenrobot.event.EventBus.getDefault().postSticky(new FeedStateEvent(FeedStateEvent.PublishType.REALNAME));
                                                            }
                                                            PostTypeUtils.saveLastPostTime(NewPostActivity.this);
                                                            // Anonymous posts get the validating message and
                                                            // real-name posts get the published message.
                                                            String errorMsg = authorType.equalsIgnoreCase("anonymous")?getString(R.string.new_post_alert_validating):getString(R.string.new_post_alert_published);
                                                            // The saved draft is cleared, so the next new post
                                                            // starts empty.
                                                            PostTypeUtils.savePostText(NewPostActivity.this, "");
                                                            if(NewPostActivity.this != null && !NewPostActivity.this.isFinishing()) {
                                                                // The OK button of this result dialog finishes the
                                                                // activity.
                                                                showDialog(DialogUtils.createOkDialog(NewPostActivity.this, false,
                                                                        errorMsg, getString(R.string.new_post_dialog_result_title),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override public final void onClick(DialogInterface dialog, int which) {
                                                                                NewPostActivity.this.finish();
                                                                            }
                                                                        }));
                                                            }
                                                            error = false;
                                                        }
                                                    }
                                                    // On failure the form is left as it was, and btnDone
                                                    // is enabled again.
                                                    if(error && NewPostActivity.this != null && !NewPostActivity.this.isFinishing())
                                                        showDialog(DialogUtils.createOkDialog(NewPostActivity.this, false,
                                                                getString(R.string.unable_to_publish),
                                                                getString(R.string.new_post_dialog_result_title), null));
                                                    btnDone.setEnabled(true);
                                                }
                                            };
                                            // originalPostId is null for a plain new post and set
                                            // for a forward.
                                            ReshareRequest payload = new ReshareRequest(finalTags,
                                                    imgIdList, originalPostId, mediaList, videoList);
                                            // Author type, visibility (null when anonymous) and
                                            // text go as arguments, and tags and media go in the
                                            // payload.
                                            RpcRequest request = new RpcRequest("publish_post", payload)
                                                    .addToArgs(authorType).addToArgs(visibilityType).addToArgs(content);
                                            httpRequestTask.execute(request);
                                        }
                                    }
                                }).show();
                    }
                    break;
                }
        }

    }

    /** 选择学校 */
    private void pickSchools(ViewGroup viewGroup, ScrollView scrollView) {
        // Picking is refused once the group has 11 children, and the toast reports a limit of 10.
        // The count includes the last child, which addSchoolTag always keeps at the end.
        if (viewGroup.getChildCount() < 11) {
            this.pendingTagGroup = viewGroup;
            this.pendingTagScroll = scrollView;
            SchoolPickerActivity.launch(this, this.schools, viewGroup, true, -1, false);
        } else {
            AppUtils.showToastText(this, this.getString(R.string.new_post_add_school_limit_1)
                    + " 10 " + this.getString(R.string.new_post_add_school_limit_2));
        }

    }

    /** 添加学校标签 */
    public final void addSchoolTag(School school, ViewGroup viewGroup, ScrollView scrollView) {
        if (viewGroup == null) return;
        new StringBuilder("addAsTag: ").append(school.chinese_name);
        int i;
        Object tag;

        //检查Tag是否已添加
        for (i = viewGroup.getChildCount(); i > 0; --i) {
            tag = viewGroup.getChildAt(i - 1).getTag();
            if (tag != null && tag instanceof School && ((School) tag).id.equals(school.id)) {
                new StringBuilder("Tag ").append(school.short_name).append(" is already added.");
                return;
            }
        }

        //创建标签, 点击时删除
        final ViewGroup finalView = viewGroup;
        // Inflated without attaching, then tagged with the School so that collectTagIds, the done
        // handler and the duplicate check can find it.
        TextView textView = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_tag, viewGroup, false);
        textView.setTag(school);
        textView.setText(school.short_name);
        // Shown selected when the school is one of the user's own schools.
        textView.setSelected(this.isSchoolSelected(school));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override public final void onClick(View v) {
                // Tapping a tag removes it from its group.
                finalView.removeView(v);
            }
        });

        //添加
        if ((i = viewGroup.getChildCount() - 1) >= 0) {
            viewGroup.addView(textView, i);
        }

        //更新滚动位置
        if (scrollView != null) {
            final ScrollView finalScroll = scrollView;
            scrollView.postDelayed(new Runnable() {
                @Override public final void run() {
                    // The 100 ms delay runs the scroll after the new tag has been added.
                    finalScroll.fullScroll(View.FOCUS_DOWN);
                }
            }, 100L);
        }
    }

    /** 设置匿名发表 */
    private void setAnonymous(boolean anonymous) {
        // Keeps the flag, the selected states and the two sections in step: anonymous shows the
        // school tags and hides the social layout, and real name does the reverse. Every bar and
        // button switches between the gray and blue styles.
        this.anonymous = anonymous;
        this.btnSecret.setSelected(anonymous);
        this.btnSocial.setSelected(anonymous);
        this.layoutType.setSelected(anonymous);
        this.layoutSchoolTags.setVisibility(anonymous ? View.VISIBLE : View.GONE);
        this.layoutSocial.setVisibility(!anonymous ? View.VISIBLE : View.GONE);
        this.menuBar.setBackgroundColor(anonymous ? this.getResources()
                .getColor(R.color.gray_500) : this.getResources().getColor(R.color.blue_500));
        this.bottomBar.setBackgroundColor(anonymous ? this.getResources()
                .getColor(R.color.gray_500) : this.getResources().getColor(R.color.blue_500));
        this.btnDone.setBackgroundResource(anonymous ? R.drawable.gray_bar_button_bg_state
                : R.drawable.simple_blue_bg_state);
        this.btnReturn.setBackgroundResource(anonymous ? R.drawable.gray_bar_button_bg_state
                : R.drawable.simple_blue_bg_state);
        this.btnAudio.setBackgroundResource(anonymous ? R.drawable.gray_bar_button_bg_state
                : R.drawable.simple_blue_bg_state);
        this.btnVideo.setBackgroundResource(anonymous ? R.drawable.gray_bar_button_bg_state
                : R.drawable.simple_blue_bg_state);
        this.btnCamera.setBackgroundResource((anonymous ? R.drawable.gray_bar_button_bg_state : R.drawable.simple_blue_bg_state));
        this.btnGallery.setBackgroundResource((!anonymous ? R.drawable.simple_blue_bg_state : R.drawable.gray_bar_button_bg_state));
    }

    /** 检查是否包含支持学校 */
    private static boolean containsSchoolId(long id, List<School> list) {
        // Used by the done handler to require that at least one from tag names one of the user's
        // schools.
        for (int i = list.size() - 1; i >= 0; --i) {
            if (list.get(i).id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** 检查学校标签是否被选择 */
    private boolean isSchoolSelected(School school) {
        for (int i = this.schools.size() - 1; i >= 0; --i) {
            if (this.schools.get(i).id.equals(school.id)) {
                return true;
            }
        }
        return false;
    }

    /** 事件收到 */
    public void onEvent(Vacant vacant) {
        // Any Vacant event delivered through the EventBus registered in onCreate closes this
        // activity.
        this.finish();
    }

    /** 布局改变 */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup was placed against the old layout, so it is closed rather than left showing.
        DialogUtils.dismissPopup(this.visibilityPopup);
    }

    /** Back按钮点击 */
    @Override public void onBackPressed() {
        this.handleBackPress();
    }

    /** 处理Back按键点击 */
    private void handleBackPress() {
        // Back is handled in priority order: an open mention popup, then the fragment back stack,
        // then the discard prompt, then the default back.
        if (this.atTagWatcher != null && this.atTagWatcher.isPopupShowing())
            this.atTagWatcher.dismissPopup();
        else if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            android.support.v4.app.Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(AudioFragment.class.getName());
            // For the audio fragment, back first stops playback while it is not completed; only a
            // completed fragment is popped.
            if (fragment != null && fragment instanceof AudioView) {
                AudioView audioFragment = (AudioView) fragment;
                if (!audioFragment.isCompleted()) audioFragment.stopPlayback();
                else getSupportFragmentManager().popBackStack();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else if ((this.txtContent != null && !this.txtContent.getText().toString().trim().isEmpty())
                || (this.layoutImages != null && this.layoutImages.getChildCount() > 0))
            DialogUtils.createConfirmDialog(this, true, this.getString(R.string.discard_edit_post) + "?",
                    new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            // Calls super.finish directly from the dialog, so the activity closes
                            // without any further check.
                            NewPostActivity.super.finish();
                        }
                    }).show();
        else
            try {
                // An IllegalStateException from the default back handling is swallowed.
                super.onBackPressed();
            } catch (IllegalStateException e) {
            }
    }

    @Override public final void onRecordingCancelled() {
        // A cancelled recording closes the recorder through the same back handling as the back
        // key.
        this.handleBackPress();
    }

    /** Activity暂停 */
    @Override protected void onPause() {
        // The draft is saved on every pause of a new post or forward until it is published. Edits
        // never overwrite it.
        if (this.txtContent != null && !this.modifying && !this.published)
            PostTypeUtils.savePostText(this, this.txtContent.getText().toString());
        super.onPause();
    }


    @Override public final void onDeleteImage(String key) {
        boolean found = false;
        // Matches the first image child whose path equals key, ignoring case. Its upload is
        // cancelled before the view is removed.
        if(key != null) {
            for(int i = 0; i < this.layoutImages.getChildCount(); ++i) {
                View child = this.layoutImages.getChildAt(i);
                if(child.getTag() instanceof UploadState) {
                    UploadState state = (UploadState) child.getTag();
                    if(state.imagePath.equalsIgnoreCase(key)) {
                        ImagePicker.cancelImageUpload(state);
                        this.layoutImages.removeView(child);
                        found = true;
                        break;
                    }
                }
            }
        }
        // On success handleBackPress closes the viewer that showImage opened. If nothing matched,
        // the viewer stays open and a toast is shown.
        if(!found) {
            AppUtils.showToast(this, R.string.gallery_cannot_remove_photo);
        } else {
            this.handleBackPress();
        }
    }

    @Override public final void showImage(String key) {
        // Added with a back stack entry so that handleBackPress and onDeleteImage can pop it.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        UploadingImageFragment fragment = UploadingImageFragment.newInstance(key);
        android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override public final void showControls() {}

    @Override public final void hideControls() {}

    /**
     * Top of the root view in window coordinates. Example: a location of [0, 72] gives 72.
     */
    @Override public final int getRootTopInWindow() {
        int[] array = new int[2];
        this.rootView.getLocationInWindow(array);
        return array[1];
    }

    /**
     * Bottom of the root view in window coordinates. Example: a top of 72 and a height of 1200
     * give 1272.
     */
    @Override public final int getRootBottomInWindow() {
        int[] array = new int[2];
        this.rootView.getLocationInWindow(array);
        return array[1] + this.rootView.getHeight();
    }

    /** Activity保存状态 */
    @Override protected void onSaveInstanceState(Bundle outState) {
        // Writes everything applyRestoredState reads: text, author mode, from and to tag ids,
        // mentions and visibility.
        outState.putString(keyMessage, this.txtContent.getText().toString());
        outState.putBoolean(keyType, anonymous);
        outState.putSerializable(keyFromTag, collectTagIds(this.layoutTagFrom));
        outState.putSerializable(keyToTag, collectTagIds(this.layoutTagTo));
        if (this.atTagWatcher != null)
            outState.putParcelableArrayList(keyAtTag, this.atTagWatcher.getMentions());
        else outState.putParcelableArrayList(keyAtTag, null);
        outState.putBoolean(keyVisibility, this.everyoneVisibility);
        super.onSaveInstanceState(outState);
    }

    /**
     * Audio callbacks update the label of the matching attachment in layoutImages, keyed by file
     * name. The pre-upload and upload successes hand the item to audioManager for the next stage.
     */
    @Override public final void onAudioPreUploadStart(String fileName) {
        AudioUtils.updateUploadProgress(fileName, this.layoutImages, getString(R.string.audio_preparing));
    }

    @Override public final void onAudioPreUploadSuccess(RecordingState itemInfo, String time, String duration,
                                              String userId, String fileId) {
        AudioUtils.updateUploadProgress(itemInfo.fileName, this.layoutImages, getString(R.string.audio_prepared));
        // Without an audioManager the chain stops here after the label update.
        if (this.audioManager != null)
            this.audioManager.uploadFile(itemInfo, time, duration, userId, fileId);
    }

    @Override public final void onAudioPreUploadError(String msg) {
        AudioUtils.updateUploadProgress(msg, this.layoutImages, getString(R.string.audio_prepare_failed));
    }

    @Override public final void onAudioUploadStart(String filePath) {
        AudioUtils.updateUploadProgress(filePath, this.layoutImages, getString(R.string.audio_uploading));
    }

    @Override public final void onAudioUploadSuccess(RecordingState audioState, String m, String startTime,
                                                  String userId, String fileId) {
        AudioUtils.updateUploadProgress(audioState.fileName, this.layoutImages, getString(R.string.audio_uploaded));
        // Upload success passes the recorded item, times and ids on to finishUpload, unless
        // audioManager is null.
        if (this.audioManager != null)
            this.audioManager.finishUpload(audioState, m, startTime, userId);
    }

    @Override public final void onAudioUploadError(String fileName) {
        AudioUtils.updateUploadProgress(fileName, this.layoutImages,
                getString(R.string.audio_upload_failed));
    }

    @Override public final void onAudioPostUploadStart(String fileName) {
        AudioUtils.updateUploadProgress(fileName, this.layoutImages, getString(R.string.audio_post_uploading));
    }

    @Override public final void onAudioPostUploadSuccess(String fileName) {
        AudioUtils.updateUploadProgress(fileName, this.layoutImages, getString(R.string.media_upload_done));
    }

    @Override public final void onAudioPostUploadError(String fileName) {
        AudioUtils.updateUploadProgress(fileName, this.layoutImages, getString(R.string.audio_post_upload_failed));
    }

    @Override public final void onViewReady() {
    }

    @Override public final void onAudioDeleted(String fileName) {
        // Back first closes the recorder fragment, and then the audio is removed from
        // layoutImages.
        this.handleBackPress();
        AudioUtils.removeAudio(this.layoutImages, fileName, null);
    }

    @Override public final void onAudioSelected(String fileId) {
        // Opens the recorder fragment with 1 and the chosen file id, where the audio button passes
        // 0 and null.
        AudioPickerDialog.showRecorderFragment(this, this.getSupportFragmentManager(),
                1, fileId);
    }

    @Override public final void onAudioSaved(String fileId) {
        // Without a network the recorder stays open and nothing is attached.
        if (AppUtils.checkNetwork(this)) {
            this.handleBackPress();
            AudioUtils.addUploadingAudio(this, fileId, this.layoutImages, false, null, this, this.audioManager);
        } else {
            AppUtils.showToast(this, R.string.error_no_network);
        }
    }

    @Override public final void onStopRecording() {
    }

    @Override public final void onRecordingDiscarded() {
    }

    /** 视频选中 */
    @Override public final void onVideoSelected(String videoId) {
        // A selected video opens its preview and is not yet attached.
        VideoAttachHelper.openVideoPreview(this, videoId);
    }

    /** 视频保存成功 */
    @Override public final void onVideoReady(String videoId, String fileId) {
        // Adds the ready video to layoutImages, passing this activity as listener and videoManager
        // for its upload.
        VideoAttachHelper.addVideoFromPath(this, videoId, fileId,
                this.layoutImages, false, null, this, this.videoManager);
    }

    /** 视频处理中 */
    @Override public final void onPreUploadStart(String videoId) {
        // Video stages follow the audio chain: pre-upload success calls uploadVideoFile and upload
        // success calls postUploadMedia. The preparing, prepared and post-upload labels reuse the
        // audio strings.
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.audio_preparing));
    }

    /** 视频处理完成 */
    @Override public final void onPreUploadSuccess(VideoFile videoFile, String uid, String pic, String start, String end) {
        VideoAttachHelper.updateUploadProgress(videoFile.path, this.layoutImages, getString(R.string.audio_prepared));
        // Without a videoManager the chain stops after the prepared label.
        if (this.videoManager != null)
            this.videoManager.uploadVideoFile(videoFile, uid, pic, start, end);
    }

    /** 视频处理失败 */
    @Override public final void onPreUploadError(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.audio_prepare_failed));
    }

    /** 视频上传中 */
    @Override public final void onUploadStart(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.video_uploading));
    }

    /** 视频媒体上传完成 */
    @Override public final void onUploadSuccess(VideoFile videoFile, String uid, String pic, String start) {
        VideoAttachHelper.updateUploadProgress(videoFile.path, this.layoutImages, getString(R.string.video_upload_done));
        // Upload success starts postUploadMedia with the uploaded file and its ids, unless
        // videoManager is null.
        if (this.videoManager != null)
            this.videoManager.postUploadMedia(videoFile, uid, pic, start);
    }

    /** 视频媒体上传失败 */
    @Override public final void onUploadError(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.vidoe_upload_fail));
    }

    /** 视频日志上传中  */
    @Override public final void onPostUploadStart(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.audio_post_uploading));
    }

    /** 视频资源上传完成 */
    @Override public final void onPostUploadSuccess(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.media_upload_done));
    }

    /** 视频日志上传失败 */
    @Override public final void onPostUploadError(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.audio_post_upload_failed));
    }

    /** 视频缩略图处理中 */
    @Override public final void onImageUploadStart(String videoId) {
        // Thumbnail progress uses the same labels as the other stages, keyed by the video id.
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.video_cover));
    }

    /** 视频缩略图处理完成 */
    @Override public final void onImageUploadSuccess(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.media_upload_done));
    }

    /** 视频缩略图上传失败 */
    @Override public final void onImageUploadError(String videoId) {
        VideoAttachHelper.updateUploadProgress(videoId, this.layoutImages, getString(R.string.audio_post_upload_failed));
    }
}
