/*
 * Opens an action menu when a comment's text or image is tapped, then runs the picked action.
 * onClick picks option ids from what was tapped (plain text, a link span, a profile span or an
 * image) and from whether the viewer owns the comment. It turns those ids into labels from
 * R.array.comment_options and shows them in a dialog through the hosting CommentBase.
 * OptionClickListener maps the picked row back to its id. The static flags LinkSpan.wasClicked and
 * UserProfileSpan.clicked must already be set when onClick runs, and onClick clears them
 * afterwards. Delete asks for confirmation, checks the network, sends an RPC and reports success
 * to onCommentDeleted.
 */
package es.fenralio.schoolmates.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.LinkSpan;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.comment.CommentBase;
import es.fenralio.schoolmates.main.comment.presenter.SubCommentPresenter;
import es.fenralio.schoolmates.main.comment.view.SubCommentView;
import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.main.post.CommentFragment;
import es.fenralio.schoolmates.main.post.ImageItem;
import es.fenralio.schoolmates.main.post.Post;
import es.fenralio.schoolmates.main.post.PostActionCallbacks;
import es.fenralio.schoolmates.main.post.PostPlusCommentActivity;
import es.fenralio.schoolmates.main.post.PostTypeUtils;
import es.fenralio.schoolmates.main.post.UserProfileSpan;
import es.fenralio.schoolmates.main.profile.ProfileActivity;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONObject;

import java.util.ArrayList;

public final class CommentClickListener implements View.OnClickListener {
    /**
     * Hosting screen, used for resources, dialogs, fragment transactions, starting activities and
     * as the request context.
     */
    final CommentBase activity;
    private final Comment comment;
    /**
     * Copied at construction, so the delete request and onCommentDeleted use the id of the comment
     * this listener was built for.
     */
    final long commentId;
    private final ArrayList<String> imageUrls;
    /**
     * True when the comment carries no name. It makes delete use the anonymous RPC rather than the
     * real-name one.
     */
    final boolean isSecret;
    /**
     * Optional; the two-argument constructor leaves it null, and then a reply from a
     * SubCommentView only shows the keyboard.
     */
    private PostActionCallbacks listener;
    private ImageView clickedImage;
    /**
     * Thumbnail and full-size URLs are built pairwise from comment.img_list, so index i in both
     * lists is the same image. Both lists are empty when the comment has no images.
     */
    private final ArrayList<String> thumbUrls;

    /**
     * Each id minus one indexes R.array.comment_options, so that array's order must follow these
     * numbers. For example, REPLY reads entry 0, REPORT entry 1 and PROFILE entry 7.
     */
    static final class CommentOption {
        public static final int REPLY = 1;
        public static final int COPY = 3;
        public static final int VIEW_IMAGES = 7;
        public static final int EDIT = 4;
        public static final int CANCEL = 9;
        public static final int OPEN_LINK = 6;
        public static final int PROFILE = 8;
        public static final int REPORT = 2;
        public static final int DELETE = 5;

        protected CommentOption() {
        }
    }

    public CommentClickListener(CommentBase activity, Comment comment, PostActionCallbacks listener) {
        this.activity = activity;
        this.comment = comment;
        this.listener = listener;
        this.commentId = comment.id;
        if (comment == null || comment.name == null) {
            this.isSecret = true;
        } else {
            this.isSecret = false;
        }
        this.thumbUrls = new ArrayList();
        this.imageUrls = new ArrayList();
        if (comment.img_list != null) {
            int i = 0;
            int size = comment.img_list.size();
            while (i < size) {
                ImageItem item = comment.img_list.get(i);
                this.thumbUrls.add(ImageUtils.buildHttpUrl(item.thumbnail_host, item.img_url));
                this.imageUrls.add(ImageUtils.buildHttpUrl(item.img_host, item.img_url));
                i++;
            }
        }
    }

    public CommentClickListener(CommentBase activity, Comment comment) {
        this(activity, comment, null);
    }

    @Override
    public final void onClick(View v) {
        int i;
        String[] menuItems;
        // is_owner is a nullable Boolean, and null counts as not the owner.
        boolean isOwner = this.comment.is_owner != null && this.comment.is_owner.booleanValue();
        String[] optionItems = this.activity.getResources().getStringArray(R.array.comment_options);
        int[] optionIds;
        // Owners get EDIT and DELETE, while others get REPORT. A tapped link, profile span or
        // image adds OPEN_LINK, PROFILE or VIEW_IMAGES as the second option. A view that is
        // neither a TextView nor an ImageView shows no menu.
        if (v instanceof TextView) {
            // A text view with a String tag is only expanded: its text becomes the tag, links are
            // rebuilt and the tag is cleared, so the next tap opens the menu.
            if (v.getTag() != null) {
                TextView textView = (TextView) v;
                textView.setText((String) v.getTag());
                AppUtils.linkifyWithSpans(this.activity, textView);
                v.setTag(null);
            } else if (LinkSpan.wasClicked) {
                if (isOwner) {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.OPEN_LINK, CommentOption.EDIT, CommentOption.DELETE, CommentOption.COPY};
                } else {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.OPEN_LINK, CommentOption.REPORT, CommentOption.COPY};
                }
                menuItems = new String[optionIds.length];
                // Example: a non-owner tapping a link gets ids {1, 6, 2, 3}, whose labels are
                // entries 0, 5, 1 and 2.
                for (i = 0; i < menuItems.length; i++) {
                    menuItems[i] = optionItems[optionIds[i] - 1];
                }
                showOptions(menuItems, optionIds);
            } else if (UserProfileSpan.clicked) {
                if (isOwner) {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.PROFILE, CommentOption.EDIT, CommentOption.DELETE, CommentOption.COPY};
                } else {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.PROFILE, CommentOption.REPORT, CommentOption.COPY};
                }
                menuItems = new String[optionIds.length];
                for (i = 0; i < menuItems.length; i++) {
                    menuItems[i] = optionItems[optionIds[i] - 1];
                }
                showOptions(menuItems, optionIds);
            } else {
                if (isOwner) {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.EDIT, CommentOption.DELETE, CommentOption.COPY};
                } else {
                    optionIds = new int[]{CommentOption.REPLY, CommentOption.REPORT, CommentOption.COPY};
                }
                menuItems = new String[optionIds.length];
                for (i = 0; i < menuItems.length; i++) {
                    menuItems[i] = optionItems[optionIds[i] - 1];
                }
                showOptions(menuItems, optionIds);
            }
        } else if (v instanceof ImageView) {
            this.clickedImage = (ImageView) v;
            if (isOwner) {
                optionIds = new int[]{CommentOption.REPLY, CommentOption.VIEW_IMAGES, CommentOption.EDIT, CommentOption.DELETE, CommentOption.COPY};
            } else {
                optionIds = new int[]{CommentOption.REPLY, CommentOption.VIEW_IMAGES, CommentOption.REPORT, CommentOption.COPY};
            }
            menuItems = new String[optionIds.length];
            for (i = 0; i < menuItems.length; i++) {
                menuItems[i] = optionItems[optionIds[i] - 1];
            }
            showOptions(menuItems, optionIds);
        }
        // Both flags are cleared after every tap, including expansions and unmatched views, so a
        // span click cannot carry over into a later tap.
        LinkSpan.wasClicked = false;
        UserProfileSpan.clicked = false;
    }

    /**
     * Does nothing when there is no hosting screen. The dialog is passed to the activity's
     * showDialog rather than shown directly.
     */
    private void showOptions(String[] options, int[] optionIds) {
        if (this.activity != null) {
            this.activity.showDialog(new android.support.v7.app.AlertDialog.Builder(this.activity).setItems(options, new OptionClickListener(optionIds)).create());
        }
    }

    /**
     * What happens depends on the host. On PostPlusCommentActivity it opens the sub-comment screen
     * for this comment with the post's type, ownership, friendship and advertisement flags, or
     * does nothing if the post is null. On a SubCommentView it forwards the comment to the
     * listener, or shows the keyboard when there is no listener. On any other host it does
     * nothing.
     */
    public final void replyToComment() {
        if (this.activity != null) {
            if (this.activity instanceof PostPlusCommentActivity) {
                Post post = ((PostPlusCommentActivity) this.activity).post;
                if (post != null) {
                    SubCommentPresenter.startForComment(this.activity, this.comment, post.post_type, post.is_owner, post.are_friends, PostTypeUtils.isAdvertisement(post));
                }
            } else if (this.activity instanceof SubCommentView) {
                SubCommentView activity = (SubCommentView) this.activity;
                if (this.listener == null) {
                    activity.showKeyboard();
                } else {
                    this.listener.onReplyTo(this.comment);
                }
            }
        }
    }

    /**
     * Maps the dialog's row index back to an option id through the same array that built the
     * labels, so each row triggers its own action.
     */
    private final class OptionClickListener implements DialogInterface.OnClickListener {
        int[] optionIds;

        OptionClickListener(int[] optionIds) {
            this.optionIds = optionIds;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // A row index at or beyond the number of options is ignored.
            if (which < this.optionIds.length) {
                int menuItem = this.optionIds[which];
                Bundle dataBundle;
                FragmentTransaction ft;
                switch (menuItem) {
                    case CommentOption.REPLY:
                        CommentClickListener.this.replyToComment();
                        return;
                    case CommentOption.REPORT:
                        PostTypeUtils.showCommentReportDialog(CommentClickListener.this.activity, CommentClickListener.this.comment, CommentClickListener.this.activity);
                        return;
                    case CommentOption.COPY:
                        AppUtils.copyToClipboardWithToast(CommentClickListener.this.activity, CommentClickListener.this.comment.text, true);
                        return;
                    case CommentOption.EDIT:
                        // Adds a CommentFragment for this comment over R.id.fragment_container and
                        // puts it on the back stack, so Back closes it. commitAllowingStateLoss
                        // lets the commit run even after the activity has saved its state.
                        dataBundle = CommentFragment.createArguments(Long.valueOf(CommentClickListener.this.activity.getPostId()), CommentClickListener.this.comment);
                        AppUtils.logActivityName(CommentClickListener.this.activity);
                        CommentFragment fragment = new CommentFragment();
                        fragment.setArguments(dataBundle);
                        ft = CommentClickListener.this.activity.getSupportFragmentManager().beginTransaction();
                        ft.add(R.id.fragment_container, fragment, fragment.getClass().getName());
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                        return;
                    case CommentOption.DELETE:
                        DialogUtils.createConfirmDialog(CommentClickListener.this.activity, true, CommentClickListener.this.activity.getString(R.string.comment_delete_dialog_title), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Without a network, only a toast is shown and no request is sent.
                                if (AppUtils.checkNetwork(CommentClickListener.this.activity)) {
                                    HttpRequestTask task = new HttpRequestTask(CommentClickListener.this.activity, false, null);
                                    task.listener = new ResponseListener() {
                                        @Override
                                        public final void onResponse(HttpResponse response, JSONObject json) {
                                            // A null response or body is dropped silently. A false
                                            // result shows the server's message through
                                            // handleErrorMessage, or a generic failure toast when
                                            // that call returns null.
                                            if (response != null && json != null) {
                                                if (json.optBoolean("result")) {
                                                    CommentClickListener.this.activity.onCommentDeleted(CommentClickListener.this.commentId);
                                                } else if (AppUtils.handleErrorMessage(CommentClickListener.this.activity, json) == null) {
                                                    AppUtils.showToast(CommentClickListener.this.activity, R.string.error_comment_delete_fail);
                                                }
                                            }
                                        }
                                    };
                                    // The comment id is the RPC's only argument, and isSecret
                                    // chooses the method name.
                                    task.start(new RpcRequest(CommentClickListener.this.isSecret ? "delete_anonymous_comment" : "delete_realname_comment").addToArgs(Long.valueOf(CommentClickListener.this.commentId)));
                                    return;
                                }
                                AppUtils.showToast(CommentClickListener.this.activity, R.string.error_no_network);
                            }
                        }).show();
                        return;
                    case CommentOption.OPEN_LINK:
                        // Uses the URL that LinkSpan stored on its last click. onClick resets only
                        // the wasClicked flag, not this URL.
                        CommentClickListener.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LinkSpan.clickedUrl)));
                        return;
                    case CommentOption.VIEW_IMAGES:
                        if (CommentClickListener.this.thumbUrls != null && !CommentClickListener.this.thumbUrls.isEmpty()) {
                            // The zoom view always opens on the first image, index 0.
                            ImageUtils.showZoomedImage(CommentClickListener.this.activity, CommentClickListener.this.thumbUrls, CommentClickListener.this.imageUrls, 0);
                            return;
                        }
                        return;
                    case CommentOption.PROFILE:
                        // The user id comes from the last tapped profile span. When it is null, an
                        // invalid-tag toast is shown instead.
                        if (UserProfileSpan.lastClickedUserId != null) {
                            Intent intent = new Intent(CommentClickListener.this.activity, ProfileActivity.class);
                            intent.putExtra("KEY_USER_ID", UserProfileSpan.lastClickedUserId);
                            CommentClickListener.this.activity.startActivity(intent);
                            return;
                        }
                        AppUtils.showToast(CommentClickListener.this.activity, R.string.invalid_tag);
                        return;
                    // CANCEL does nothing, while any unknown id dismisses the host's dialog.
                    case CommentOption.CANCEL:
                        return;
                    default:
                        if (CommentClickListener.this.activity != null) {
                            CommentClickListener.this.activity.dismissDialog();
                            return;
                        }
                        return;
                }
            }
        }
    }
}
