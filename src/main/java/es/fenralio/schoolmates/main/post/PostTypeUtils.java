/*
 * Fills the recycled views of a PostViewHolder from a Post and wires their click handlers. The two
 * public bind methods both lead to one private routine. That routine sets the status overlay and
 * enabled state, the owner or report menu, the author or school tags, the avatar, the time, the
 * truncated linkified text with link previews, the images, audio, video and the like/comment/share
 * bar. It then calls itself once for a nested original post. Report dialogs are built here and
 * sent with create_report; an avatar report first asks get_avatar for the image id. The static
 * likeCache map and a few SharedPreferences keys (last post time, last comment time, draft text)
 * are the only state kept between calls. A like tap updates the Post, the view and the local feed
 * store before the reply, then settles or rolls back all three.
 */
package es.fenralio.schoolmates.main.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.dao.SecretFeed;
import es.fenralio.dao.SocialFeed;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.DateFormats;
import es.fenralio.schoolmates.DialogUtils;
import es.fenralio.schoolmates.FeedMessageCache;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.main.CharacterOffsets;
import es.fenralio.schoolmates.main.DateAndLabelFormatter;
import es.fenralio.schoolmates.main.ImageUtils;
import es.fenralio.schoolmates.main.ProfileClickListener;
import es.fenralio.schoolmates.main.SchoolProfileActivity;
import es.fenralio.schoolmates.main.SettingActivity;
import es.fenralio.schoolmates.main.feed.PageState;
import es.fenralio.schoolmates.main.gallery.GalleryActivity;
import es.fenralio.schoolmates.main.notification.NotificationItem;
import es.fenralio.schoolmates.main.notification.NotificationStatusUpdater;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.model2.BoxedCount;
import es.fenralio.schoolmates.model2.BoxedValue;
import es.fenralio.schoolmates.model2.PostPosition;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.utils.AudioPlayer;
import es.fenralio.schoolmates.utils.ImagePicker;
import es.fenralio.schoolmates.utils.SpinnerItemAdapter;
import es.fenralio.schoolmates.utils.TextLinkifier;
import es.fenralio.schoolmates.video.VideoController;
import es.fenralio.schoolmates.audio.AudioUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

/**
 * Holds only static helpers and two static nested classes. Every method takes what it needs as
 * arguments; likeCache is the one shared field.
 */
public final class PostTypeUtils {
    /**
     * Like state per post id, as PageState. cacheLikeState writes it, applyCachedLikeState reads
     * it back into a Post, and clearLikeCache empties it. A plain HashMap is not thread-safe, so
     * these helpers are meant to be called from one thread.
     */
    public static Map<Long, PageState> likeCache = new HashMap<>();


    /**
     * A null post gives false, so callers may pass a post that has not loaded yet.
     */
    public static boolean isAdvertisement(Post post) {
        return post != null && post.advertisement != null;
    }

    /**
     * Binds as embedded: full text without truncation, no tap-to-open on the message or content,
     * and the comment button calls callbacks.onCommentButtonClicked.
     */
    public static void bindPost(final GalleryActivity activity, PostViewHolder holder,
                                Boolean isHolderAnonymous, final Post post,
                                final PostActionCallbacks callbacks, AudioPlayer mediaPlayer) {

        // The three leading flags are isOriginalPost, isOriginalAnonymous and isEmbedded. Compared
        // with bindPostDefault, only isEmbedded and the callbacks differ.
        bindPostViews(false, false, true, activity, holder, isHolderAnonymous, post, callbacks, mediaPlayer);
    }

    /**
     * Binds a normal feed row. Text is cut to 15 lines or 200 characters with a read-more button.
     * Taps open PostPlusCommentActivity, and because callbacks is null the comment button opens
     * that activity scrolled to the comments.
     */
    public static void bindPostDefault(final GalleryActivity activity, PostViewHolder holder,
                                       Boolean isHolderAnonymous, final Post post,
                                       AudioPlayer mediaPlayer) {
        bindPostViews(false, false, false, activity, holder, isHolderAnonymous, post, null, mediaPlayer);
    }

    /**
     * isOriginalPost is true only in the recursive call that binds the nested original post into
     * holder.originalPost. There isOriginalAnonymous carries the outer row's secret flag, which
     * picks overlay colours, while isHolderAnonymous carries the original post's own type.
     * statusText may be null; most other holder views are used without null checks once the post
     * is non-null.
     */
    private static void bindPostViews(final boolean isOriginalPost,
                                      boolean isOriginalAnonymous,
                                      final boolean isEmbedded,
                                      final GalleryActivity activity,
                                      final PostViewHolder holder,
                                      Boolean isHolderAnonymous,
                                      final Post post,
                                      final PostActionCallbacks callbacks,
                                      AudioPlayer mediaPlayer) {

        // Both flags stay false unless a non-null post sets them. The controllers are shown or
        // hidden at the very end, so a recycled holder never keeps a controller from its previous
        // post.
        AudioControls audioPlayerRoot = null;
        boolean showAudioController = false;
        boolean showVideoController = false;

        // For the nested original post the outer row's anonymity chooses the colours. Example: a
        // realname repost of a secret post picks blue over gray.
        boolean isAnonymous = isOriginalPost ? isOriginalAnonymous : isHolderAnonymous;
        // Rules for status: a null status or one other than 0, 2 or 3 keeps the post enabled and
        // hides the overlay. 0, 2 and 3 (or no post) disable the post and show the overlay. A
        // holder with no statusText and a non-null post skips this whole block and stays enabled.
        boolean isEnabled = true;
        // Null-safe, so a null post simply counts as a normal post here.
        boolean isAdvertisement = isAdvertisement(post);

        // status overlay: hidden for normal posts, shown for validating/deleted/unknown status
        if (post != null && holder.statusText == null) {
            // ignore
        } else if (post != null && (post.status == null || (post.status != 2 && post.status != 3 && post.status != 0))) {
            isEnabled = true;
            holder.statusText.setClickable(false);
            holder.statusText.setVisibility(View.GONE);
            holder.statusText.setBackgroundResource(R.color.transparent);
        } else {
            isEnabled = false;
            holder.statusText.setClickable(true);
            holder.statusText.setVisibility(View.VISIBLE);
            // Maps the status to a case: status 0 becomes case 1 (validating), 2 and 3 become the
            // deleted cases, and a null post falls to case 0. Example: a non-original realname row
            // with status 3 shows post_status_deleted in white on blue_500.
            switch (post != null
                    ? (post.status == null ? 0 : post.status == 0 ? 1 : post.status == 2 ? 2 : post.status == 3 ? 3 : 0)
                    : 0) {
                case 0:
                default:
                    holder.statusText.setText(activity.getString(R.string.post_status_null));
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.style_white));
                    holder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.style_light_gray));
                    break;
                case 1:
                    holder.statusText.setText(activity.getString(R.string.post_status_validating));
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.gray_700));
                    holder.statusText.setBackgroundColor(activity.getResources().getColor(R.color.overlay_mask_color));
                    break;
                case 2:
                case 3:
                    holder.statusText.setText(activity.getString(R.string.post_status_deleted));
                    holder.statusText.setTextColor(activity.getResources().getColor(R.color.style_white));
                    // The nested original post uses the 400 shades and outer rows the 500 shades,
                    // so the two stay apart when one is drawn inside the other.
                    if (isOriginalPost) {
                        if (isOriginalAnonymous) {
                            // gray for secret & selected
                            holder.statusText.setBackgroundResource(R.color.gray_400);
                        } else {
                            // blue for normal & selected
                            holder.statusText.setBackgroundResource(R.color.blue_400);
                        }
                    } else {
                        if (isAnonymous) {
                            // gray for secret
                            holder.statusText.setBackgroundResource(R.color.gray_500);
                        } else {
                            // blue for normal
                            holder.statusText.setBackgroundResource(R.color.blue_500);
                        }
                    }
                    break;
            }

            // for the original post view disable click events, so the status overlay gets them
            if (isOriginalPost) {
                if (holder.messageText != null) {
                    holder.messageText.setOnClickListener(null);
                }
                if (holder.readMoreButton != null) {
                    holder.readMoreButton.setOnClickListener(null);
                }
                if (holder.content != null) {
                    holder.content.setOnClickListener(null);
                }
                if (holder.statusText != null) {
                    holder.statusText.setOnClickListener(null);
                }
            }
            // Raises the overlay in its parent's z-order so it draws over the post body and takes
            // the touches meant for it.
            holder.statusText.bringToFront();
        }

        // An enabled nested original post gets a transparent, text-free overlay over the whole
        // block. Any tap on the block then opens the original post rather than the views under it.
        if (isEnabled) {
            if (isOriginalPost && holder.statusText != null) {
                holder.statusText.setClickable(true);
                holder.statusText.setText("");
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setBackgroundResource(R.drawable.inner_post_mask_state);
                holder.statusText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PostPlusCommentActivity.class);
                        intent.putExtra("postId", post.id);
                        activity.startActivity(intent);
                    }
                });
                // Without this the nested post's own views, drawn later, could take the tap before
                // the overlay.
                holder.statusText.bringToFront();
            }
        }

        // A disabled post (deleted, validating or null) turns off every view under mainHolder,
        // down to the deepest child. The overlay set up above stays as the only clickable part.
        setEnabledRecursive(holder.mainHolder, isEnabled);
        // setSelected drives state-list drawables. The nested block takes the outer row's secret
        // flag; an outer row takes its own.
        if (isOriginalPost) {
            // selected style
            holder.originalHolder.setSelected(isOriginalAnonymous);
        } else {
            holder.mainHolder.setSelected(isHolderAnonymous);
            if (isAdvertisement) {
                // setup customize colors
                Advertisement advertisement = post.advertisement;
                try {
                    // bar_color is stored without the leading '#'. Example: "1E88E5" becomes
                    // "#1E88E5". A null or malformed value makes parseColor throw, and the catch
                    // falls back to the gray or blue toolbar drawable.
                    int parsedColor = Color.parseColor("#" + advertisement.bar_color);
                    holder.socialButtonContainer.setBackgroundColor(parsedColor);
                } catch (IllegalArgumentException e) {
                    if (isHolderAnonymous) {
                        holder.socialButtonContainer.setBackgroundResource(R.drawable.post_tool_bg_gray);
                    } else {
                        holder.socialButtonContainer.setBackgroundResource(R.drawable.post_tool_bg_blue);
                    }
                }
            } else {
                if (isHolderAnonymous) {
                    holder.socialButtonContainer.setBackgroundResource(R.drawable.post_tool_bg_gray);
                } else {
                    holder.socialButtonContainer.setBackgroundResource(R.drawable.post_tool_bg_blue);
                }
            }
        }

        // Everything below needs a post. A null post gets only the status and enabled handling
        // above and the controller hiding at the end.
        if (post != null) {
            // setup report, delete button
            if (!isOriginalPost && holder.deleteButton != null) {
                if (isAdvertisement) {
                    // for advertisement always hide report/delete button
                    holder.deleteButton.setVisibility(View.GONE);
                } else if (post.is_owner != null && post.is_owner && !isHolderAnonymous) {
                    // show delete post button
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The order of these labels is the item index the switch below
                            // receives: 0 delete, 1 modify, 2 copy.
                            CharSequence[] menuItems = new CharSequence[]{
                                    activity.getString(R.string.post_delete),
                                    activity.getString(R.string.post_modify),
                                    activity.getString(R.string.copy_text)
                            };
                            DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            // The delete request is built and sent only when the
                                            // confirm dialog's positive button is pressed.
                                            DialogUtils.createConfirmDialog(activity, true, activity.getString(R.string.post_delete_dialog_title),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final Context context = activity;
                                                            final DialogHost progressHost = activity;
                                                            // The activity serves as both Context and
                                                            // DialogHost. The start listener shows a progress
                                                            // message, and the response listener hides it before
                                                            // anything else.
                                                            final HttpRequestTask deletePostReqTask = new HttpRequestTask(context, false, new RequestStartListener() {
                                                                @Override
                                                                public void onStart() {
                                                                    if (progressHost != null && context != null) {
                                                                        progressHost.showProgress(context.getString(R.string.post_delete_progress_message) + "...", false);
                                                                    }
                                                                }
                                                            });
                                                            deletePostReqTask.listener = new ResponseListener() {
                                                                @Override
                                                                public void onResponse(HttpResponse response, JSONObject jsonObject) {
                                                                    // success becomes true as soon as any JSON reply
                                                                    // arrives, even with result false. Only a missing
                                                                    // response or body goes to handleErrorResponse, and
                                                                    // the connection_problem toast appears only when
                                                                    // that call returns null.
                                                                    boolean success = false;

                                                                    if (progressHost != null) {
                                                                        progressHost.hideProgress();
                                                                    }
                                                                    if (response != null && jsonObject != null) {
                                                                        success = true;
                                                                        if (jsonObject.optBoolean("result")) {

                                                                            // remove deleted feed from local database
                                                                            ArrayList<Long> selectedPosts = new ArrayList<>();
                                                                            selectedPosts.add(post.id);
                                                                            // false selects the realname feed store; the secret
                                                                            // branch passes true. After the local delete a
                                                                            // BoxedValue holding the post id is posted on the
                                                                            // EventBus so subscribers can drop the row.
                                                                            FeedMessageCache.deleteFeedsByPostIds(false, selectedPosts);

                                                                            // send refresh feed event
                                                                            de.greenrobot.event.EventBus.getDefault().post(new BoxedValue(post.id));

                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.post_delete_message_success);

                                                                        } else {
                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.post_delete_message_fail);

                                                                        }
                                                                    }

                                                                    if (!success) {
                                                                        if (AppUtils.handleErrorResponse(context, response, jsonObject) == null) {
                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.connection_problem);
                                                                        }
                                                                    }
                                                                }
                                                            };
                                                            // The listener is assigned before execute so the
                                                            // reply cannot arrive with no handler. The RPC takes
                                                            // the post id as its only argument.
                                                            deletePostReqTask.execute(new RpcRequest("delete_realname_post").addToArgs(post.id));
                                                        }
                                                    }).show();
                                            break;
                                        case 1:
                                            // modify post
                                            Intent intent = new Intent(activity, NewPostActivity.class);
                                            // The secret flag is read from post_type, not from the
                                            // holder, so the editor opens in the mode the post was
                                            // written in.
                                            intent.putExtra("isViewingSecret", isAnonymous(post.post_type));
                                            intent.putExtra("KEY_MODIFY_POST_ID", post.id);
                                            activity.startActivity(intent);
                                            break;
                                        case 2:
                                            // The final true is passed on to AppUtils; the text
                                            // copied is the full post.text, not the truncated
                                            // display text.
                                            AppUtils.copyToClipboardWithToast(activity, post.text, true);
                                            break;
                                        case 3:
                                            showReportDialog(activity, post, null, activity);
                                            break;
                                        default:
                                            if (activity != null) {
                                                activity.dismissDialog();
                                            }
                                            break;
                                    }
                                }
                            };
                            if (activity != null) {
                                activity.showDialog(new android.support.v7.app.AlertDialog.Builder(activity).setItems(menuItems, menuClickListener).create());
                            }
                        }
                    });

                } else if (post.is_owner != null && post.is_owner && isHolderAnonymous) {
                    // Secret posts cannot be edited, so item 1 here is copy and not modify.
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CharSequence[] menuItems = new CharSequence[]{
                                    activity.getString(R.string.post_delete),
                                    activity.getString(R.string.copy_text)
                            };
                            DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            // Same flow as the realname delete. It differs in the
                                            // RPC name, the store flag true and the BoxedCount
                                            // event posted after a successful delete.
                                            DialogUtils.createConfirmDialog(activity, true, activity.getString(R.string.post_delete_dialog_title),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            final Context context = activity;
                                                            final DialogHost progressHost = activity;
                                                            final HttpRequestTask deletePostReqTask = new HttpRequestTask(context, false, new RequestStartListener() {
                                                                @Override
                                                                public void onStart() {
                                                                    if (progressHost != null && context != null) {
                                                                        progressHost.showProgress(context.getString(R.string.post_delete_progress_message) + "...", false);
                                                                    }
                                                                }
                                                            });
                                                            deletePostReqTask.listener = new ResponseListener() {
                                                                @Override
                                                                public void onResponse(HttpResponse response, JSONObject jsonObject) {
                                                                    boolean success = false;
                                                                    if (progressHost != null) {
                                                                        progressHost.hideProgress();
                                                                    }
                                                                    if (response != null && jsonObject != null) {
                                                                        success = true;
                                                                        if (jsonObject.optBoolean("result")) {

                                                                            // remove deleted feed from local database
                                                                            ArrayList<Long> selectedPosts = new ArrayList<>();
                                                                            selectedPosts.add(post.id);
                                                                            // true selects the secret feed store, matching
                                                                            // delete_anonymous_post below.
                                                                            FeedMessageCache.deleteFeedsByPostIds(true, selectedPosts);

                                                                            // send refresh feed event
                                                                            de.greenrobot.event.EventBus.getDefault().post(new BoxedCount(post.id));

                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.post_delete_message_success);


                                                                        } else {
                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.post_delete_message_fail);

                                                                        }
                                                                    }
                                                                    if (!success) {
                                                                        if (AppUtils.handleErrorResponse(context, response, jsonObject) == null) {
                                                                            // show message
                                                                            AppUtils.showToast(context, R.string.connection_problem);
                                                                        }
                                                                    }
                                                                }
                                                            };
                                                            // The secret-post delete RPC, again with the post id
                                                            // as its only argument.
                                                            deletePostReqTask.execute(new RpcRequest("delete_anonymous_post").addToArgs(post.id));
                                                        }
                                                    }).show();
                                            break;
                                        case 1:
                                            AppUtils.copyToClipboardWithToast(activity, post.text, true);
                                            break;
                                        default:
                                            if (activity != null) {
                                                activity.dismissDialog();
                                            }
                                            break;
                                    }
                                }
                            };
                            if (activity != null) {
                                activity.showDialog(new android.support.v7.app.AlertDialog.Builder(activity).setItems(menuItems, menuClickListener).create());
                            }
                        }
                    });

                } else {
                    // show report button of other's post
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    // Shown for any non-owner post, and also when is_owner is null.
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CharSequence[] menuItems = new CharSequence[]{
                                    activity.getString(R.string.report_problem),
                                    activity.getString(R.string.copy_text)
                            };
                            DialogInterface.OnClickListener menuClickListener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    switch (item) {
                                        case 0:
                                            // The activity is both the Context for strings and
                                            // inflation and the DialogHost that shows and
                                            // dismisses the report dialog.
                                            showReportDialog(activity, post, null, activity);
                                            break;
                                        case 1:
                                            AppUtils.copyToClipboardWithToast(activity, post.text, true);
                                            break;
                                        default:
                                            if (activity != null) {
                                                activity.dismissDialog();
                                            }
                                            break;
                                    }
                                }
                            };
                            if (activity != null) {
                                activity.showDialog(new android.support.v7.app.AlertDialog.Builder(activity).setItems(menuItems, menuClickListener).create());
                            }
                        }
                    });
                }
            }

            // Secret rows hide the author. They show up to two rows of school tags, "to" and
            // "from", taken from tag_list.
            if (isHolderAnonymous) {
                // secret mode
                holder.authorName.setText("");
                holder.authorName.setVisibility(View.GONE);

                PostTagSet postTags = post.tag_list;
                List<View> viewsTo = new ArrayList<>();
                List<View> viewsFrom = new ArrayList<>();
                if (postTags != null) {
                    // Tags are clickable links to the school profile only when the post is
                    // enabled. A disabled post shows plain tags.
                    viewsTo = buildSchoolTags(activity, postTags.to, holder.tagToLayout, isEnabled);
                    viewsFrom = buildSchoolTags(activity, postTags.from, holder.tagFromLayout, isEnabled);
                }
                // When no "from" tag survives buildSchoolTags (tag_list null, empty, or cut short
                // by a "-1" id), a placeholder tag is added. It shows the ad's name for ads and
                // the some_school string otherwise. Example: tag_list null hides the "to" row and
                // shows the placeholder alone in the "from" row.
                boolean needUndefinedTag = viewsFrom.size() <= 0;
                if (needUndefinedTag) {
                    TextView undefinedTag = (TextView) LayoutInflater.from(activity).inflate(R.layout.layout_post_school_tag, holder.tagFromLayout, false);
                    if (isAdvertisement && post != null && post.name != null && !post.name.isEmpty()) {
                        undefinedTag.setText(post.name);
                    } else {
                        undefinedTag.setText(activity.getString(R.string.some_school));
                    }
                    undefinedTag.setClickable(true);
                    undefinedTag.setBackgroundResource(R.drawable.round_corner_gray);
                    viewsFrom.add(undefinedTag);
                }

                // setViews clears the layout first, so tags from the holder's previous post never
                // remain.
                if (viewsTo.size() > 0) {
                    setViews(holder.tagToLayout, viewsTo);
                    holder.tagToLayout.setVisibility(View.VISIBLE);
                    holder.tagToContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.tagToLayout.setVisibility(View.GONE);
                    holder.tagToContainer.setVisibility(View.GONE);
                }
                if (viewsFrom.size() > 0) {
                    setViews(holder.tagFromLayout, viewsFrom);
                    holder.tagFromLayout.setVisibility(View.VISIBLE);
                    holder.tagFromContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.tagFromLayout.setVisibility(View.GONE);
                    holder.tagFromContainer.setVisibility(View.GONE);
                }
            } else {
                // realname mode
                holder.authorName.setText(post.name);
                // Realname rows show the author name and hide both tag rows. The name and the
                // avatar both open the author's profile through one ProfileClickListener built
                // from post.uid.
                holder.authorName.setVisibility(View.VISIBLE);
                holder.tagFromContainer.setVisibility(View.GONE);
                holder.tagToContainer.setVisibility(View.GONE);

                // attach click event to author name & avatar
                View.OnClickListener goToUserProfile = new ProfileClickListener(activity, post.uid);
                holder.authorName.setOnClickListener(goToUserProfile);
                holder.avatar.setOnClickListener(goToUserProfile);
            }

            // The badge text comes from the first "from" tag's desc, and its id is parsed as the
            // school id. Example: desc "ABC" with id "42" draws an ABC badge that opens school 42.
            // A non-numeric id leaves schoolId null, and the avatar gets no click.
            if (isHolderAnonymous) {
                // display avatar
                String schoolShortName = "";
                Long schoolId = null;
                if (post.tag_list != null && post.tag_list.from != null && !post.tag_list.from.isEmpty()) {
                    PostTag tag = post.tag_list.from.get(0);
                    if (tag != null && tag.desc != null && !tag.desc.isEmpty()) {
                        schoolShortName = tag.desc;
                        try {
                            schoolId = (tag.id != null ? Long.valueOf(tag.id) : null);
                        } catch (NumberFormatException nfe) {
                            // ignore
                        }
                    }
                }
                // Secret rows set avatar type 1 and realname rows type 2 before the image is
                // loaded.
                holder.avatar.setType(1);
                // The listener is cleared in the else branch so a recycled avatar does not keep
                // the previous post's school.
                if (schoolShortName != null && !schoolShortName.isEmpty() && schoolId != null && schoolId > 0) {
                    final Long clickedSchoolId = schoolId;
                    // setup view school profile if clicked
                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, SchoolProfileActivity.class);
                            intent.putExtra("schoolId", clickedSchoolId);
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    holder.avatar.setOnClickListener(null);
                }
                // A secret-mode ad shows its own avatar URL with a placeholder chosen by gender.
                // Other secret posts draw a badge from the school short name, which may be "".
                if (isAdvertisement) {
                    ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(post.avatar_host, post.avatar_url), holder.avatar, true, DateAndLabelFormatter.isMale(post.gender) ? R.drawable.ic_launcher : R.drawable.logo_female);
                } else {
                    ImageUtils.displayBadgeWithPlaceholder(schoolShortName, holder.avatar, post.gender);
                }
            } else {
                // display avatar
                holder.avatar.setType(2);
                // Realname avatars always come from avatar_host plus avatar_url, with the social
                // placeholder while loading or on failure.
                ImageUtils.displayAvatar(ImageUtils.buildHttpUrl(post.avatar_host, post.avatar_url), holder.avatar, true, R.drawable.ic_avatar_social);
            }

            // create_time holds seconds and the formatters take milliseconds. Example:
            // 1,600,000,000 s becomes 1,600,000,000,000 ms.
            String dateStr = DateFormats.dateFormat.format(post.create_time * 1000);
            String timeStr = DateFormats.timeFormat.format(post.create_time * 1000);
            String finalTimeStr = dateStr + " " + timeStr;
            holder.postTime.setText(finalTimeStr);

            // post.text is used without a null check here and in truncateText, so a bound post is
            // assumed to carry non-null text.
            final String postText = post.text;
            // view intent
            final View.OnClickListener opentPostListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // only clickable when not clicking user text span
                    if (!UserProfileSpan.clicked) {
                        Intent intent = new Intent(activity, PostPlusCommentActivity.class);
                        intent.putExtra("postId", post.id);
                        intent.putExtra("isAdsPost", isAdvertisement);
                        intent.putExtra("disableComment", isCommentDisabled(isAdvertisement, post));
                        activity.startActivity(intent);
                    }
                    // UserProfileSpan.clicked is a static flag set when a mention span handles the
                    // same tap. Clearing it here lets the next tap on plain text open the post.
                    UserProfileSpan.clicked = false;
                }
            };
            // Empty text takes the else branch, which hides every text-related view and cancels
            // any pending preview.
            if (!postText.isEmpty()) {
                boolean showReadMore = false;
                String displayText = postText;
                if (!isEmbedded) {
                    // Feed rows are cut to 15 lines or 200 characters; embedded rows keep the full
                    // text and never show read-more.
                    TruncatedText truncatedText = truncateText(postText, 15, 200);
                    showReadMore = truncatedText.truncated;
                    displayText = truncatedText.text;
                }

                holder.messageText.setVisibility(View.VISIBLE);
                // setLinkedText puts the linked text into the view and reports which link kinds it
                // found. resetPreview clears the recycled holder's old preview before choosing a
                // new one.
                TextParseResult linkPreviewType = TextLinkifier.setLinkedText(activity, holder.messageText, displayText);
                holder.resetPreview();
                // An embeddable video link wins over a generic preview. Any preview request still
                // running from the holder's last post is cancelled and the preview box hidden.
                if (linkPreviewType.hasYouTube()) {
                    YouTubeBinder.bindPostYoutube(activity, linkPreviewType.youTubeInfo, holder);
                    // cancel previous request
                    holder.setPreviewTask(null);
                    holder.setPreviewVisible(false);
                } else {
                    // Binding null hides the embed block. A link preview loads only if the parse
                    // found media and the global preview setting is on.
                    YouTubeBinder.bindPostYoutube(activity, null, holder);

                    if (linkPreviewType.hasMedia() && SettingActivity.linkPreviewEnabled) {
                        LinkPreviewHelper.loadLinkPreview(activity, linkPreviewType, holder);
                    } else {
                        // cancel previous request
                        holder.setPreviewTask(null);
                        holder.setPreviewVisible(false);
                    }
                }

                // Click wiring: outside embedded mode, read-more or a nested original makes both
                // the text and the button open the post. Otherwise outside embedded mode only the
                // text opens it. Embedded text gets no listener.
                holder.readMoreButton.setVisibility(showReadMore ? View.VISIBLE : View.GONE);
                if (!isEmbedded && (showReadMore || isOriginalPost)) {
                    holder.messageText.setOnClickListener(opentPostListener);
                    holder.readMoreButton.setOnClickListener(opentPostListener);
                } else if (!isEmbedded) {
                    // set for no post button
                    holder.messageText.setOnClickListener(opentPostListener);
                } else {
                    // is embedded: no click
                    holder.messageText.setOnClickListener(null);
                }

                TextView spannableTextView = holder.messageText;
                if (post != null) {
                    // Must run after setLinkedText, because it rebuilds a spannable from the
                    // view's current text and then sets it again.
                    linkifyTagSpans(activity, spannableTextView, post.tag_list, false);
                }
            } else {
                // The youtubeLayout is hidden directly here because bindPostYoutube is not called
                // on this path.
                holder.messageText.setVisibility(View.GONE);
                holder.readMoreButton.setVisibility(View.GONE);
                holder.youtubeLayout.setVisibility(View.GONE);
                holder.setPreviewVisible(false);
                holder.setPreviewTask(null);
            }

            // The content area opens the post only outside embedded mode.
            if (!isEmbedded && holder.content != null) {
                holder.content.setOnClickListener(opentPostListener);
            }

            // show post images
            ImageUtils.showPostImages(activity, holder.mediaContainer, post.img_list, null);

            // audio element
            audioPlayerRoot = holder.mediaController;
            // Only the outer call passes a player; the nested call passes null, so taps on its
            // audio controls find no player and do nothing. The returned flag is applied to
            // mediaController at the end.
            showAudioController = setupAudio(activity, mediaPlayer, audioPlayerRoot, post.media_list, null);

            // setup video
            showVideoController = setupVideo(holder.videoController, post.media_list, post.video_thumbnail_list);

            // The nested original post skips the social bar and this recursion, so nesting stops
            // at one level.
            if (!isOriginalPost) {
                // show comment & like layout
                if (isAdvertisement) {
                    // Only the value 1 turns a button on; null or any other number turns it off.
                    // INVISIBLE rather than GONE keeps the bar's spacing unchanged.
                    Integer commentFlag = post.advertisement.comment_enabled;
                    Integer likeFlag = post.advertisement.like_enabled;
                    boolean showComment = commentFlag != null && commentFlag == 1;
                    boolean showLike = likeFlag != null && likeFlag == 1;
                    if (showComment) {
                        holder.commentLayout.setVisibility(View.VISIBLE);
                        holder.commentLayout.setClickable(true);
                    } else {
                        holder.commentLayout.setVisibility(View.INVISIBLE);
                        holder.commentLayout.setClickable(false);
                    }
                    if (showLike) {
                        holder.likeLayout.setVisibility(View.VISIBLE);
                        holder.likeLayout.setClickable(true);
                    } else {
                        holder.likeLayout.setVisibility(View.INVISIBLE);
                        holder.likeLayout.setClickable(false);
                    }
                } else {
                    holder.commentLayout.setVisibility(View.VISIBLE);
                    holder.likeLayout.setVisibility(View.VISIBLE);
                    holder.commentLayout.setClickable(true);
                    holder.likeLayout.setClickable(true);
                }


                // Set only when the ad colour parses. It stops the theme backgrounds below from
                // replacing the light or dark circles chosen here.
                boolean adseNeedSetLightDark = false;
                if (isAdvertisement) {
                    // setup customize colors
                    Advertisement advertisement = post.advertisement;
                    try {
                        int parsedColor = Color.parseColor("#" + advertisement.bar_color);
                        float[] hsv = new float[3];
                        Color.colorToHSV(parsedColor, hsv);
                        // hsv[2] is the HSV value (brightness) from 0 to 1. Example: "FFFFFF"
                        // gives 1.0 and light circles; "000000" gives 0 and dark circles.
                        if (hsv[2] >= 0.5) {
                            // light background
                            holder.likeLayout.setBackgroundResource(R.drawable.simple_circle_bg_light_state);
                            holder.commentLayout.setBackgroundResource(R.drawable.simple_circle_bg_light_state);
                            holder.shareLayout.setBackgroundResource(R.drawable.simple_circle_bg_light_state);
                        } else {
                            // dark background
                            holder.likeLayout.setBackgroundResource(R.drawable.simple_circle_bg_dark_state);
                            holder.commentLayout.setBackgroundResource(R.drawable.simple_circle_bg_dark_state);
                            holder.shareLayout.setBackgroundResource(R.drawable.simple_circle_bg_dark_state);
                        }
                        adseNeedSetLightDark = true;
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }

                /* SETUP LIKE, COMMENT & SHARE BUTTON */
                if (isHolderAnonymous) {
                    // A null is_like counts as not liked. The secret icon set differs only in the
                    // not-liked, comment and share icons.
                    holder.likeButton.setImageResource(post.is_like != null && post.is_like ? R.drawable.ic_liked : R.drawable.ic_not_like_secret);
                    holder.commentButton.setImageResource(R.drawable.ic_comment_secret);
                    holder.shareButton.setImageResource(R.drawable.ic_share_secret);

                    if (!adseNeedSetLightDark) {
                        holder.likeLayout.setBackgroundResource(R.drawable.simple_gray_circle_bg_state);
                        holder.commentLayout.setBackgroundResource(R.drawable.simple_gray_circle_bg_state);
                        holder.shareLayout.setBackgroundResource(R.drawable.simple_gray_circle_bg_state);
                    }
                } else {
                    holder.likeButton.setImageResource(post.is_like != null && post.is_like ? R.drawable.ic_liked : R.drawable.ic_not_like);
                    holder.commentButton.setImageResource(R.drawable.ic_comment);
                    holder.shareButton.setImageResource(R.drawable.ic_share);

                    if (!adseNeedSetLightDark) {
                        holder.likeLayout.setBackgroundResource(R.drawable.simple_blue_circle_bg_state);
                        holder.commentLayout.setBackgroundResource(R.drawable.simple_blue_circle_bg_state);
                        holder.shareLayout.setBackgroundResource(R.drawable.simple_blue_circle_bg_state);
                    }
                }

                // Opens a six-entry menu; PostShareListener receives the chosen index together
                // with the post.
                View.OnClickListener clickHandlerShare = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.showDialog(new android.support.v7.app.AlertDialog.Builder(activity)
                                    .setItems(new CharSequence[]{
                                            activity.getString(R.string.share_to_schoolmates),
                                            activity.getString(R.string.share_to_facebook),
                                            activity.getString(R.string.share_to_line),
                                            activity.getString(R.string.share_to_other_platform),
                                            activity.getString(R.string.share_copy_link),
                                            activity.getString(R.string.cancel)
                                    }, new PostShareListener(activity, post)).create()
                            );
                        }
                    }
                };

                View.OnClickListener clickHandlerLike = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These snapshots of the state before the tap choose like_post or
                        // unlike_post and are restored if the request fails.
                        final boolean liked = post.is_like != null ? post.is_like : false;
                        final Long likeCountBefore = post.like_count;
                        HttpRequestTask likeReqTask = new HttpRequestTask(activity, false, new RequestStartListener() {
                            @Override
                            public void onStart() {
                                // Runs when the request starts, before any reply, so the tap feels
                                // instant. Example: count 5 while liked becomes 4, and 5 while not
                                // liked becomes 6. An unlike never goes below 0. The new state is
                                // written to the Post and the local store at once.
                                long likeCount = post.like_count;
                                if (liked) {
                                    likeCount = likeCount - 1 > 0 ? likeCount - 1 : 0;
                                    holder.likeButton.setImageResource(isAnonymous(post.post_type) ? R.drawable.ic_not_like_secret : R.drawable.ic_not_like);
                                } else {
                                    likeCount = likeCount + 1;
                                    holder.likeButton.setImageResource(R.drawable.ic_liked);
                                }
                                holder.likeCount.setText(AppUtils.formatCount(likeCount) + "");
                                post.is_like = !liked;
                                post.like_count = likeCount;

                                // The store is opened with the activity before each write, here
                                // and in both reply paths below.
                                FeedMessageCache.initDatabase(activity);
                                saveLikedPostToStore(post);
                            }
                        });

                        likeReqTask.listener = new ResponseListener() {
                            @Override
                            public void onResponse(HttpResponse response, JSONObject jsonObject) {
                                boolean success = false;
                                if (response != null && jsonObject != null) {
                                    if (jsonObject.optBoolean("result")) {
                                        success = true;
                                        // A non-null body carries the server's new count. A null
                                        // body means nothing changed on the server. For a like,
                                        // is_like stays true and the optimistic +1 is undone.
                                        // Example: 5, then 6 on tap, then 5 again with the
                                        // already_liked toast. For an unlike with null body, the
                                        // optimistic count stays.
                                        boolean isBodyNull = jsonObject.isNull("body");

                                        if (!liked) {
                                            // like action
                                            if (!isBodyNull) {
                                                AppUtils.showToast(activity, R.string.like_success);
                                                post.is_like = true;
                                                post.like_count = jsonObject.optLong("body");
                                            } else {
                                                post.is_like = true;
                                                if (post.like_count > 0) {
                                                    post.like_count = post.like_count - 1;
                                                }
                                                AppUtils.showToast(activity, R.string.already_liked);
                                            }
                                        } else {
                                            // unlike action
                                            post.is_like = false;
                                            if (!isBodyNull) {
                                                post.like_count = jsonObject.optLong("body");
                                                AppUtils.showToast(activity, R.string.unlike_success);
                                            } else {
                                                AppUtils.showToast(activity, R.string.not_liked_yet);
                                            }
                                        }
                                        // Keeps the count at 0 or above whatever the server
                                        // returned.
                                        if (post.like_count < 0) {
                                            post.like_count = 0L;
                                        }

                                        holder.likeButton.setImageResource(post.is_like ? R.drawable.ic_liked : (isAnonymous(post.post_type) ? R.drawable.ic_not_like_secret : R.drawable.ic_not_like));

                                        // update local cache & notify data set change to refresh adapter
                                        FeedMessageCache.initDatabase(activity);
                                        saveLikedPostToStore(post);
                                        // The PostPosition event carries the updated post so
                                        // listening adapters can refresh their copies.
                                        de.greenrobot.event.EventBus.getDefault().post(new PostPosition(post, 1));

                                        holder.likeCount.setText(AppUtils.formatCount(post.like_count) + "");
                                    }
                                }
                                // Any failure, including result false, restores the icon, the post
                                // and the stored copy to their state before the tap and passes the reply to
                                // handleErrorResponse. The connection_problem toast appears only
                                // when that call returns null.
                                if (!success) {
                                    post.is_like = liked;
                                    post.like_count = likeCountBefore;
                                    FeedMessageCache.initDatabase(activity);
                                    saveLikedPostToStore(post);
                                    holder.likeButton.setImageResource(liked ? R.drawable.ic_liked : (isAnonymous(post.post_type) ? R.drawable.ic_not_like_secret : R.drawable.ic_not_like));
                                    holder.likeCount.setText(AppUtils.formatCount(post.like_count) + "");

                                    // show message
                                    if (AppUtils.handleErrorResponse(activity, response, jsonObject) == null) {
                                        AppUtils.showToast(activity, R.string.connection_problem);
                                    }
                                }
                            }
                        };

                        // The current state at tap time picks the RPC: a liked post sends
                        // unlike_post and any other sends like_post, each with the post id.
                        likeReqTask.execute(liked ? new RpcRequest("unlike_post").addToArgs(post.id) : new RpcRequest("like_post").addToArgs(post.id));
                    }
                };
                // Same extras as the open-post listener plus SCROLL_TO_COMMENT true.
                View.OnClickListener clickHandlerComment = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PostPlusCommentActivity.class);
                        intent.putExtra("postId", post.id);
                        intent.putExtra("isAdsPost", isAdvertisement);
                        intent.putExtra("SCROLL_TO_COMMENT", true);
                        intent.putExtra("disableComment", isCommentDisabled(isAdvertisement, post));
                        activity.startActivity(intent);
                    }
                };

                holder.likeLayout.setOnClickListener(clickHandlerLike);
                // With callbacks (bindPost), tapping comment calls onCommentButtonClicked instead of opening
                // the post. Without callbacks (bindPostDefault), it opens PostPlusCommentActivity
                // scrolled to the comments.
                if (callbacks == null) {
                    holder.commentLayout.setOnClickListener(clickHandlerComment);
                } else {
                    holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callbacks != null) {
                                callbacks.onCommentButtonClicked();
                            }
                        }
                    });
                }

                // show or hide share button depend on post visibility
                String postVisibility = ((post.original_post_id != null && post.original_post != null) ? post.original_post.visibility : post.visibility);
                // A repost checks the original's visibility when both original_post_id and
                // original_post are set. A null visibility counts as everyone, and only then is
                // share shown.
                if (postVisibility == null || isVisibilityEveryone(postVisibility)) {
                    holder.shareLayout.setOnClickListener(clickHandlerShare);
                    holder.shareLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.shareLayout.setVisibility(View.INVISIBLE);
                }

                // set count for each layout
                holder.likeCount.setText(AppUtils.formatCount(post.like_count) + "");
                // Counts are set here for the stored values. A like reply later sets likeCount
                // again from the updated post.
                holder.commentCount.setText(AppUtils.formatCount(post.comment_count) + "");


                // load original post
                if (post.original_post != null) {
                    // show original post view
                    holder.originalFeedLayout.setVisibility(View.VISIBLE);
                    // The nested call uses the outer row's secret flag as isOriginalAnonymous and
                    // the original's post_type as its own flag. It passes no audio player. Because
                    // it skips the social bar, the callbacks it receives go unused.
                    bindPostViews(true, isHolderAnonymous, isEmbedded, activity, holder.originalPost, isAnonymous(post.original_post.post_type), post.original_post, callbacks, null);
                } else {
                    // hide original post view
                    holder.originalFeedLayout.setVisibility(View.GONE);
                }
            }
        }

        // setup audio controller
        if (holder != null && holder.mediaController != null) {
            // Runs for null posts too, so a recycled holder hides any controller left from its
            // previous post.
            holder.mediaController.setVisible(showAudioController);
        }

        // setup video controller
        if (holder != null && holder.videoController != null) {
            // show and hide are both explicit so a recycled controller never keeps its old state.
            if (showVideoController) {
                holder.videoController.show();
            } else {
                holder.videoController.hide();
            }
        }
    }

    /**
     * Comments can only be disabled on advertisement posts
     */
    public static boolean isCommentDisabled(boolean isAdvertisement, Post post) {
        // Returns true only for an ad whose comment_enabled is not 1. Example: a null flag
        // disables comments; a non-ad post always returns false.
        boolean isCommentDisabled = false;
        if (isAdvertisement && post != null && post.advertisement != null) {
            Advertisement advertisement = post.advertisement;
            Integer commentFlag = advertisement.comment_enabled;
            boolean showComment = commentFlag != null && commentFlag == 1;
            isCommentDisabled = !showComment;
        }
        return isCommentDisabled;
    }

    public static boolean setupAudio(final Context context,
                                     final AudioPlayer audioPlayer,
                                     final AudioControls audioControls,
                                     List<MediaItem> mediaList,
                                     String localFilePath) {

        boolean showAudioController = false;
        String audioUrl = null;

        boolean hasMedia = mediaList != null && !mediaList.isEmpty();
        if (hasMedia) {
            MediaItem audioItem = mediaList.get(0);
            boolean hasAudio = audioItem != null && audioItem.content_type != null &&
                    audioItem.content_type.equalsIgnoreCase(AudioUtils.mimeType) &&
                    audioItem.media_host != null && audioItem.media_url != null;
            if (hasAudio) {
                audioUrl = ImageUtils.buildHttpUrl(audioItem.media_host, audioItem.media_url);
            }
        }

        if ((audioUrl != null || localFilePath != null) && audioControls != null) {
            showAudioController = true;

            // reset the controls when they get a new track
            if (audioUrl == null) {
                audioUrl = "file://" + localFilePath;
            }
            // A new source gets a fresh random audioId and a full reset, so a player still tagged
            // with the old id no longer matches these controls. The same source keeps its id and
            // only resets playback.
            if (!audioUrl.equalsIgnoreCase(audioControls.audioSource)) {
                audioControls.audioSource = audioUrl;
                audioControls.audioId = new Random().nextLong();
                audioControls.reset();
            } else {
                audioControls.resetPlayback();
            }

            final View.OnClickListener startPlayAudio = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Taps are ignored while the player is preparing. If the shared player already
                    // holds this track (its mediaTag matches audioId), the tap toggles play and
                    // pause. Otherwise it releases whatever was loaded and prepares this track.
                    if (audioPlayer != null && audioControls != null && !audioPlayer.preparing) {
                        if (audioControls.hasAudioId(audioPlayer.mediaTag) && audioPlayer.getUrl() != null) {
                            if (audioPlayer.isPlaying()) {
                                audioPlayer.pausePlayback();
                            } else {
                                // Mute follows the controls' sound flag each time playback
                                // resumes, since another row may have changed the shared player.
                                audioPlayer.setMuted(!audioControls.isSoundEnabled());
                                audioPlayer.startPlayback();
                                audioControls.setSeekEnabled(true);
                            }
                        } else {
                            audioPlayer.stopAndRelease();

                            MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    audioPlayer.setMuted(!audioControls.isSoundEnabled());
                                    // After preparing, the player starts only when
                                    // shouldAllowAction allows it and stays paused otherwise.
                                    // Seeking is enabled either way.
                                    if (AppUtils.shouldAllowAction(context)) {
                                        audioPlayer.startPlayback();
                                    } else {
                                        audioPlayer.pausePlayback();
                                    }
                                    audioControls.setSeekEnabled(true);
                                }
                            };

                            MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                                    AppUtils.showToast(context, R.string.error_audio_not_load);

                                    if (audioPlayer != null) {
                                        audioPlayer.stopAndRelease();
                                    }

                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not go on to call its completion listener.
                                    return true;
                                }
                            };

                            audioPlayer.preparePlayer(audioControls, preparedListener, errorListener);
                        }
                    }
                }
            };

            if (audioControls.playPauseButton != null) {
                audioControls.playPauseButton.setOnClickListener(startPlayAudio);
            }

            // muted holds the negation of the old sound flag, and that value is stored as the new
            // sound-enabled state. Example: sound on gives muted false, sound is switched off, and
            // volume drops to 0. Volume changes only when the shared player holds this track.
            final View.OnClickListener toggleMute = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioControls != null) {
                        boolean muted = !audioControls.isSoundEnabled();
                        audioControls.setSoundEnabled(muted);
                        if (audioPlayer != null) {
                            if (audioControls.hasAudioId(audioPlayer.mediaTag)) {
                                if (muted) {
                                    audioPlayer.setVolume(1, 1);
                                } else {
                                    audioPlayer.setVolume(0, 0);
                                }
                            }
                        }
                    }
                }
            };
            if (audioControls.muteButton != null) {
                audioControls.muteButton.setOnClickListener(toggleMute);
            }
        }

        return showAudioController;
    }

    /**
     * Reads only the first media item and needs content type "video/mp4", ignoring case. Its
     * media_id is used to find a thumbnail. Returns true only when a URL was built and
     * videoController is non-null.
     */
    public static boolean setupVideo(VideoController videoController,
                                     List<MediaItem> mediaList,
                                     List<List<ImageItem>> thumbnailList) {

        boolean showVideoController = false;

        String videoUrl = null;
        Long mediaId = null;
        boolean hasMedia = mediaList != null && !mediaList.isEmpty();
        if (hasMedia) {
            MediaItem audioItem = mediaList.get(0);
            boolean hasAudio = audioItem != null && audioItem.content_type != null &&
                    audioItem.content_type.equalsIgnoreCase("video/mp4") &&
                    audioItem.media_host != null && audioItem.media_url != null;
            if (hasAudio) {
                videoUrl = ImageUtils.buildHttpUrl(audioItem.media_host, audioItem.media_url);
                mediaId = audioItem.media_id;
            }
        }

        if (videoUrl != null && videoController != null) {
            showVideoController = true;

            if (videoUrl == null) {
                videoUrl = "file://" + null;
            }

            // The thumbnail may be null when no entry targets this media id, and setVideo receives
            // it as is.
            String thumbnail = findThumbnailUrl(mediaId, thumbnailList);
            videoController.setVideo(videoUrl, thumbnail);
        }


        return showVideoController;
    }

    /**
     * Scans the nested lists in order and returns the first ImageItem whose target_id equals
     * mediaId, as thumbnail_host plus img_url. The found flag ends the outer loop after the inner
     * break. A null mediaId or list gives null.
     */
    private static String findThumbnailUrl(Long mediaId, List<List<ImageItem>> thumbnailList) {
        String thumbnailUrl = null;
        if (mediaId != null && thumbnailList != null && !thumbnailList.isEmpty()) {
            for (List<ImageItem> listItem : thumbnailList) {
                boolean found = false;
                for (ImageItem thumbnail : listItem) {
                    if (mediaId.equals(thumbnail.target_id)) {
                        thumbnailUrl = ImageUtils.buildHttpUrl(thumbnail.thumbnail_host, thumbnail.img_url);
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }
        }
        return thumbnailUrl;
    }

    /**
     * Comments get mention spans with recordClickOnly true; posts pass false. A null comment leaves the
     * view untouched.
     */
    public static void linkifyTags(Context context, TextView textView, Comment comment) {
        // Runs on the text already in the view, so callers set the comment text first.
        if (comment != null) {
            linkifyTagSpans(context, textView, comment.tag_list, true);
        }
    }

    // apply user mention spans from the tag set to the text view
    private static void linkifyTagSpans(final Context context, final TextView textView,
                                        final PostTagSet tagSet, final boolean recordClickOnly) {
        // Does nothing unless there is at least one mention and a view; the view keeps its current
        // text.
        if (tagSet != null && tagSet.at != null && !tagSet.at.isEmpty() && textView != null) {
            // Building from the view's current text copies its existing link spans, so the links
            // set earlier survive next to the mention spans.
            SpannableString spannableString = new SpannableString(textView.getText());

            // setup tag sets
            ArrayList<Integer> starts = new ArrayList<>();
            // starts and ends follow the order of tagSet.at. The mapper returns two sparse maps,
            // [0] for start offsets and [1] for end offsets, that turn server offsets into indices
            // of the displayed string.
            ArrayList<Integer> ends = new ArrayList<>();
            for (Mention tag : tagSet.at) {
                starts.add(tag.start);
                ends.add(tag.end);
            }

            // get mapping offset
            SparseIntArray[] offsets = CharacterOffsets.mapCharacterOffsets(
                    spannableString.toString(), starts, ends);

            // apply span
            for (int i = tagSet.at.size() - 1; i >= 0; i--) {
                Mention tag = tagSet.at.get(i);
                if (tag != null) {
                    // translate offset and set span
                    int adjustedStart = offsets[0].get(tag.start, -1);
                    int adjustedEnd = offsets[1].get(tag.end, -1);
                    final Long uid = tag.uid;

                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the span outside
                    // it.
                    if (adjustedStart != -1 && adjustedEnd != -1 && adjustedEnd <= spannableString.length()) {
                        spannableString.setSpan(
                                new UserProfileSpan(context, uid, recordClickOnly),
                                adjustedStart,
                                adjustedEnd,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // Assign and set the spannable
            textView.setText(spannableString);

            // Without LinkMovementMethod, ClickableSpan taps are not delivered to the spans.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Passing a null post makes showReportDialog build the comment variant, so comment must be
     * non-null.
     */
    public static void showCommentReportDialog(Context context, Comment comment, DialogHost dialogHost) {
        showReportDialog(context, null, comment, dialogHost);
    }

    /**
     * Builds three lists aligned by index: label, report type code and target id. Index 0 is a
     * placeholder that the OK handler rejects. Example: a post with avatar and uid but no images
     * gives values [-1, 0, 2, 3] and ids [-1, post id, -1, uid]. The avatar id stays -1 because it
     * is fetched at send time.
     */
    private static void showReportDialog(final Context context, final Post post, final Comment comment, final DialogHost dialogHost) {
        ArrayList<String> typeNames = new ArrayList<>();
        ArrayList<Integer> typeValues = new ArrayList<>();
        final ArrayList<Long> reportIds = new ArrayList<>();
        typeNames.add(context.getString(R.string.report_type_select));
        typeValues.add(-1);
        reportIds.add(-1L);
        if (post != null) {
            typeNames.add(context.getString(R.string.report_type_post));
            typeValues.add(0);
            reportIds.add(post.id);
            if (post.avatar_url != null && !post.avatar_url.isEmpty()) {
                typeNames.add(context.getString(R.string.report_type_avatar));
                typeValues.add(2);
                reportIds.add(-1L);
            }
            if (post.uid != null) {
                typeNames.add(context.getString(R.string.report_type_user));
                typeValues.add(3);
                reportIds.add(post.uid);
            }
            if (post.img_list != null && !post.img_list.isEmpty()) {
                typeNames.add(context.getString(R.string.report_type_image));
                typeValues.add(4);
                reportIds.add(post.img_list.get(0).img_id);
            }
        } else {
            // This branch runs whenever post is null, so comment must then be non-null. Comments
            // have no avatar entry.
            typeNames.add(context.getString(R.string.report_type_comment));
            typeValues.add(1);
            reportIds.add(comment.id);
            if (comment.uid != null) {
                typeNames.add(context.getString(R.string.report_type_user));
                typeValues.add(3);
                reportIds.add(comment.uid);
            }
            if (comment.img_list != null && !comment.img_list.isEmpty()) {
                typeNames.add(context.getString(R.string.report_type_image));
                typeValues.add(4);
                reportIds.add(comment.img_list.get(0).img_id);
            }
        }

        // reasonNames and reasonValues are aligned by index. Index 0 is the prompt with an empty
        // value, and the last entry, Other, needs extra text. The values are fixed English strings
        // sent to the server whatever the UI language.
        final String[] reasonNames = {
                context.getString(R.string.report_reason_select),
                context.getString(R.string.report_reason_politic),
                context.getString(R.string.report_reason_sex),
                context.getString(R.string.report_reason_criminal),
                context.getString(R.string.report_reason_advertising),
                context.getString(R.string.report_reason_fake),
                context.getString(R.string.report_reason_terro),
                context.getString(R.string.report_reason_abuse),
                context.getString(R.string.report_reason_descrimination),
                context.getString(R.string.report_reason_other)
        };
        final String[] reasonValues = {
                "",
                "Political Rumour",
                "Sexual Content",
                "Criminal",
                "Advertising",
                "Fake Content",
                "Terrorism",
                "Abuse",
                "Discrimination",
                "Other"
        };

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.layout_dialog_report_problem_v2, null);
        final Spinner spinnerType = (Spinner) dialogLayout.findViewById(R.id.spinnerType);
        final Spinner spinnerReason = (Spinner) dialogLayout.findViewById(R.id.spinnerReason);
        final EditText txtAdditional = (EditText) dialogLayout.findViewById(R.id.txtAdditional);

        SpinnerItemAdapter adapterType = new SpinnerItemAdapter(context,
                typeNames.toArray(new String[typeNames.size()]), spinnerType);
        SpinnerItemAdapter adapterReason = new SpinnerItemAdapter(context, reasonNames, spinnerReason);
        spinnerType.setAdapter(adapterType);
        spinnerReason.setAdapter(adapterReason);
        // The extra-text field appears only when the last reason, Other, is selected, and hides
        // when nothing is selected.
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                txtAdditional.setVisibility(position == reasonNames.length - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                txtAdditional.setVisibility(View.GONE);
            }
        });

        // Returns the image container at index 0 and the media buttons at index 1.
        ViewGroup[] containers = findReportMediaViews(context, dialogLayout);
        final ViewGroup imageContainer = containers[0];

        // The buttons get null listeners here and are rewired in onShow. A validation failure can
        // then return without the dialog closing, which an AlertDialog button listener would do by
        // default.
        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.report_problem))
                .setCancelable(false)
                .setView(dialogLayout)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.ok), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                DialogUtils.applyButtonColors(context, dialog);

                // send event by click ok button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check field
                        if (!ImageUtils.allImagesLoaded(imageContainer)) {
                            AppUtils.showToast(context, R.string.image_uploading_or_failed);
                            return;
                        }

                        int position = spinnerType.getSelectedItemPosition();
                        if (position == 0) {
                            AppUtils.showToast(context, R.string.report_error_type_empty);
                            return;
                        }

                        int reason = spinnerReason.getSelectedItemPosition();
                        if (reason == 0) {
                            AppUtils.showToast(context, R.string.report_error_reason_empty);
                            return;
                        }

                        String additional = txtAdditional.getText().toString();
                        if (reason == reasonNames.length-1 && additional.isEmpty()) {
                            AppUtils.showToast(context, R.string.report_error_additional_empty);
                            return;
                        }

                        // Example: Other with "spam link" sends "Other: spam link"; the reason at
                        // index 2 sends "Sexual Content".
                        String report = "";
                        if (reason == reasonNames.length-1 && !additional.isEmpty()) {
                            report = "" + reasonValues[reason] + ": " + additional;
                        } else {
                            report += "" + reasonValues[reason];
                        }

                        if (!AppUtils.checkNetwork(context)) {
                            AppUtils.showToast(context, R.string.error_no_network);
                            return;
                        }

                        // send report to server
                        int typeValue = typeValues.get(position);
                        // The avatar entry's id in reportIds is -1, so the image id is fetched by
                        // user uid first and the report is sent from that reply.
                        if (typeValue == 2) { // avatar report needs the avatar image id first
                            Long uid = post != null ? post.uid : -1;
                            fetchAvatarAndReport(context, report, uid, ImagePicker.collectImageIds(imageContainer), dialogHost);
                        } else {
                            sendCreateReport(context, typeValues.get(position), reportIds.get(position),
                                    report, ImagePicker.collectImageIds(imageContainer), dialogHost);
                        }

                        // notify closed this dialog
                        if (dialogHost != null) {
                            // The host dismisses the dialog right after the request starts,
                            // without waiting for the reply; sendCreateReport dismisses through
                            // the host again on success.
                            dialogHost.dismissDialog();
                        }
                    }
                });

                // handle cancel button by close dialog
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notify closed this dialog
                        if (dialogHost != null) {
                            dialogHost.dismissDialog();
                        }
                    }
                });
            }
        });

        // show dialog from host
        if (dialogHost != null) {
            // With a null host the dialog is built but never shown. The host also keeps it as the
            // pending dialog and receives the image container and the media buttons.
            dialogHost.showDialog(dialog);
            dialogHost.setPendingDialog(dialog);
            dialogHost.setTopView(containers[0]);
            dialogHost.setBottomView(containers[1]);
        }
    }

    /**
     * Both lookups are used without null checks, so the inflated layout must contain layoutImages
     * and mediaButtons.
     */
    private static ViewGroup[] findReportMediaViews(final Context context, View dialogLayout) {
        final ViewGroup imageContainer = (ViewGroup) dialogLayout.findViewById(R.id.layoutImages);
        final ViewGroup mediaButtons = (ViewGroup) dialogLayout.findViewById(R.id.mediaButtons);

        // open the image picker
        mediaButtons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker needs an Activity; with any other Context the tap does nothing.
                // Picked images go into imageContainer.
                if (context instanceof Activity) {
                    ImagePicker.checkAndPick((Activity) context, imageContainer, 1, 0, 6001);
                }
            }
        });

        ViewGroup[] containers = new ViewGroup[] { imageContainer, mediaButtons };
        return containers;
    }

    /**
     * A report dialog for one user. Its type list holds only the placeholder and the user entry
     * (type 3, the given uid). A null uid returns without a dialog.
     */
    public static void showUserReportDialog(final Context context, final Long userUid, final DialogHost dialogHost) {
        if (userUid == null) return;
        ArrayList<String> typeNames = new ArrayList<>();
        ArrayList<Integer> typeValues = new ArrayList<>();
        final ArrayList<Long> reportIds = new ArrayList<>();
        typeNames.add(context.getString(R.string.report_type_select));
        typeValues.add(-1);
        reportIds.add(-1L);

        typeNames.add(context.getString(R.string.report_type_user));
        typeValues.add(3);
        reportIds.add(userUid);

        final String[] reasonNames = {
                context.getString(R.string.report_reason_select),
                context.getString(R.string.report_reason_politic),
                context.getString(R.string.report_reason_sex),
                context.getString(R.string.report_reason_criminal),
                context.getString(R.string.report_reason_advertising),
                context.getString(R.string.report_reason_fake),
                context.getString(R.string.report_reason_terro),
                context.getString(R.string.report_reason_abuse),
                context.getString(R.string.report_reason_descrimination),
                context.getString(R.string.report_reason_other)
        };
        final String[] reasonValues = {
                "",
                "Political Rumour",
                "Sexual Content",
                "Criminal",
                "Advertising",
                "Fake Content",
                "Terrorism",
                "Abuse",
                "Discrimination",
                "Other"
        };

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.layout_dialog_report_problem_v2, null);
        final Spinner spinnerType = (Spinner) dialogLayout.findViewById(R.id.spinnerType);
        final Spinner spinnerReason = (Spinner) dialogLayout.findViewById(R.id.spinnerReason);
        final EditText txtAdditional = (EditText) dialogLayout.findViewById(R.id.txtAdditional);

        SpinnerItemAdapter adapterType = new SpinnerItemAdapter(context,
                typeNames.toArray(new String[typeNames.size()]), spinnerType);
        SpinnerItemAdapter adapterReason = new SpinnerItemAdapter(context, reasonNames, spinnerReason);
        spinnerType.setAdapter(adapterType);
        spinnerReason.setAdapter(adapterReason);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                txtAdditional.setVisibility(position == reasonNames.length - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                txtAdditional.setVisibility(View.GONE);
            }
        });

        ViewGroup[] containers = findReportMediaViews(context, dialogLayout);
        final ViewGroup imageContainer = containers[0];

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.report_problem))
                .setCancelable(false)
                .setView(dialogLayout)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .setPositiveButton(context.getString(R.string.ok), null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                DialogUtils.applyButtonColors(context, dialog);

                // send event by click ok button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check field
                        if (!ImageUtils.allImagesLoaded(imageContainer)) {
                            AppUtils.showToast(context, R.string.image_uploading_or_failed);
                            return;
                        }

                        int position = spinnerType.getSelectedItemPosition();
                        if (position == 0) {
                            AppUtils.showToast(context, R.string.report_error_type_empty);
                            return;
                        }

                        int reason = spinnerReason.getSelectedItemPosition();
                        if (reason == 0) {
                            AppUtils.showToast(context, R.string.report_error_reason_empty);
                            return;
                        }

                        String additional = txtAdditional.getText().toString();
                        if (reason == reasonNames.length-1 && additional.isEmpty()) {
                            AppUtils.showToast(context, R.string.report_error_additional_empty);
                            return;
                        }

                        String report = "";
                        if (reason == reasonNames.length-1 && !additional.isEmpty()) {
                            report = "" + reasonValues[reason] + ": " + additional;
                        } else {
                            report += "" + reasonValues[reason];
                        }
                        // The network check comes last, after the form fields are valid, as in
                        // showReportDialog.
                        if (!AppUtils.checkNetwork(context)) {
                            AppUtils.showToast(context, R.string.error_no_network);
                            return;
                        }

                        // send report to server
                        int typeValue = typeValues.get(position);
                        if (typeValue == 2) { // avatar report needs the avatar image id first
                            fetchAvatarAndReport(context, report, userUid, ImagePicker.collectImageIds(imageContainer), dialogHost);
                        } else {
                            sendCreateReport(context, typeValues.get(position), reportIds.get(position),
                                    report, ImagePicker.collectImageIds(imageContainer), dialogHost);
                        }

                        // notify closed this dialog
                        if (dialogHost != null) {
                            dialogHost.dismissDialog();
                        }
                    }
                });

                // handle cancel button by close dialog
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // notify closed this dialog
                        if (dialogHost != null) {
                            dialogHost.dismissDialog();
                        }
                    }
                });
            }
        });

        // show dialog from host
        if (dialogHost != null) {
            dialogHost.showDialog(dialog);
            dialogHost.setPendingDialog(dialog);
            dialogHost.setTopView(containers[0]);
            dialogHost.setBottomView(containers[1]);
        }
    }

    /**
     * Depth-first: the view itself, then each child in index order. A null view ends that branch.
     */
    private static void setEnabledRecursive(View v, boolean enabled) {
        if (v == null) return;
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Thumbnails pair thumbnail_host
     * with img_url.
     */
    public static ArrayList<String> getThumbnailUrls(List<ImageItem> imgList) {
        ArrayList<String> imgUrls = null;
        if (imgList != null && imgList.size() > 0) {
            imgUrls = new ArrayList<>();
            for (ImageItem item : imgList) {
                imgUrls.add(ImageUtils.buildHttpUrl(item.thumbnail_host, item.img_url));
            }
        }
        return imgUrls;
    }

    /**
     * Same as getThumbnailUrls but uses img_host for the full image; the same img_url serves both.
     */
    public static ArrayList<String> getImageUrls(List<ImageItem> imgList) {
        ArrayList<String> imgUrls = null;
        if (imgList != null && imgList.size() > 0) {
            imgUrls = new ArrayList<>();
            for (ImageItem item : imgList) {
                imgUrls.add(ImageUtils.buildHttpUrl(item.img_host, item.img_url));
            }
        }
        return imgUrls;
    }

    // apply truncate for text
    public static TruncatedText truncateText(String postText, int maxLineCount, int maxTextSize) {
        // postText must be non-null. split drops trailing empty strings, so trailing blank lines
        // do not count toward maxLineCount.
        String postContent = postText;

        // setup preview if need truncate to view detail button
        boolean checkShowReadMore = false;
        String[] lines = postText.split("\r\n|\r|\n");
        // Text within both limits comes back unchanged with truncated false.
        if (lines.length <= maxLineCount && postText.length() <= maxTextSize) {
            checkShowReadMore = false;
        } else {
            checkShowReadMore = true;
            String subString = "";
            // Joins at most maxLineCount lines with "\n", cutting to maxTextSize as soon as the
            // joined text grows past it, then appends " ......". Example with 15/200: twenty short
            // lines keep the first 15; one 300-character line keeps its first 200 characters.
            int loopSize = lines.length > maxLineCount ? maxLineCount : lines.length;
            for (int i = 0; i < loopSize; i++) {
                subString += (i > 0 ? "\n" : "") + lines[i];
                if (subString.length() > maxTextSize) {
                    subString = subString.substring(0, maxTextSize);
                    break;
                }
            }
            postContent = subString + " ......";
        }

        return new TruncatedText(checkShowReadMore, postContent);
    }

    public static void saveLastPostTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously; canPublishPost reads this timestamp.
        prefs.edit().putLong("LAST_POST_TIME", System.currentTimeMillis()).commit();
    }

    public static void saveLastCommentTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read by canPublishComment to enforce its 5-second gap.
        prefs.edit().putLong("LAST_COMMENT_TIME", System.currentTimeMillis()).commit();
    }

    /**
     * Allows a post only 10 s or more after the last saved post time, and shows a toast when
     * refusing. Example: 4,000 ms since the last post gives false. No saved time reads as 0,
     * giving true. A clock moved backwards gives a negative gap and false.
     */
    public static boolean canPublishPost(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTime = prefs.getLong("LAST_POST_TIME", 0);
        long gap = System.currentTimeMillis() - lastTime;
        if (gap < 10 * 1000) {
            AppUtils.showToast(context, R.string.not_publish_post_often);
            return false;
        }
        return true;
    }

    /**
     * Same rule as canPublishPost with a 5-second gap and the comment toast.
     */
    public static boolean canPublishComment(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastTime = prefs.getLong("LAST_COMMENT_TIME", 0);
        long gap = System.currentTimeMillis() - lastTime;
        if (gap < 5 * 1000) {
            AppUtils.showToast(context, R.string.not_publish_comment_often);
            return false;
        }
        return true;
    }

    /**
     * The fields are package-private and final; bindPostViews reads them directly.
     */
    public static final class TruncatedText {
        final boolean truncated;
        final String text;

        TruncatedText(boolean truncated, String text) {
            this.truncated = truncated;
            this.text = text;
        }
    }

    /**
     * Skips null tags and tags with null or non-numeric ids, and stops the whole list at the first
     * "-1" id. The label is desc, else the cached school's short_name, else the id itself.
     * Example: ids "12", "x", "-1", "7" give one view for 12 and stop before 7.
     */
    private static List<View> buildSchoolTags(final Context context, List<PostTag> schoolTags,
                                              FlowLayout rootViewGroup, final boolean linkify) {
        List<View> views = new ArrayList<>();

        if (schoolTags != null) {
            for (int i = 0; i < schoolTags.size(); i++) {
                PostTag tag = schoolTags.get(i);
                if (tag == null || tag.id == null) continue;
                if (tag.id.equals("-1")) break; // stop at the "-1" entry

                try {
                    final Long schoolId = Long.valueOf(tag.id);
                    if (schoolId != null) {
                        String shortName = null;
                        if (tag.desc != null && !tag.desc.isEmpty()) {
                            shortName = tag.desc;
                            views.add(createSchoolTagView(context, rootViewGroup, schoolId, shortName, linkify));
                        } else {
                            School schoolInfo = FeedMessageCache.getSchoolInfo(schoolId);
                            if (schoolInfo != null) {
                                shortName = schoolInfo.short_name;
                                views.add(createSchoolTagView(context, rootViewGroup, schoolId, shortName, linkify));
                            } else {
                                // simply show
                                views.add(createSchoolTagView(context, rootViewGroup, schoolId, String.valueOf(schoolId), linkify));
                            }
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
            }
        }

        return views;
    }

    // Replaces the tag row's children with the given views.
    private static void setViews(FlowLayout layout, List<View> views) {
        // Removing first stops tags from the holder's previous post from piling up.
        layout.removeAllViews();
        for (View view : views) layout.addView(view);
    }

    private static View createSchoolTagView(final Context context, ViewGroup rootViewGroup,
                                            final Long schoolId, String shortName, final boolean linkify) {
        // Inflating with attachToRoot false gives the tag the row's layout params without adding
        // it; setViews adds it later.
        TextView tagView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_post_school_tag, rootViewGroup, false);
        tagView.setText(shortName);

        // With linkify false the tag gets no listener; bindPostViews passes false for disabled
        // posts.
        if (linkify) {
            // setup view school profile if clicked
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SchoolProfileActivity.class);
                    intent.putExtra("schoolId", schoolId);
                    context.startActivity(intent);
                }
            });
        }

        return tagView;
    }

    /**
     * Case-insensitive match on "anonymous"; null and every other value give false.
     */
    public static boolean isAnonymous(String postTypeStr) {
        return postTypeStr != null ? postTypeStr.equalsIgnoreCase("anonymous") : false;
    }

    /**
     * The listener is called only when the reply has result true and a body that Gson parses into
     * a Post. Network errors, result false and parse errors end silently with no callback.
     */
    public static void fetchPostById(final Context context, final long postId, final PostSelectionListener listener) {
        HttpRequestTask requestTask = new HttpRequestTask(context, false, null);
        requestTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject jsonObject) {
                if (response != null && jsonObject != null && jsonObject.optBoolean("result")) {
                    JSONObject rawJsonGet = jsonObject.optJSONObject("body");
                    if (rawJsonGet != null) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        try {
                            Post post = gson.fromJson(rawJsonGet.toString(), Post.class);
                            if (listener != null) {
                                listener.onSelected(post);
                            }
                        } catch (com.google.gson.JsonSyntaxException ex) {
                            // ignore
                        }
                    }
                }
            }
        };
        requestTask.execute(new RpcRequest("get_post_by_id").addToArgs(postId));
    }

    /**
     * Inverse of isAnonymous: true gives "anonymous" and false "realname".
     */
    public static String postTypeName (boolean isAnonymous) {
        return isAnonymous ? "anonymous" : "realname";
    }

    /**
     * visibility must be non-null; bindPostViews checks null before calling.
     */
    public static boolean isVisibilityEveryone(String visibility) {
        return visibility.equalsIgnoreCase("everyone");
    }

    // saved post compose text
    public static String getSavedPostText(Context context) {
        // Returns "" when context is null or no draft was saved.
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_POST_TEXT", "") : "";
    }
    /**
     * A null context is a no-op; commit writes synchronously.
     */
    public static void savePostText(Context context, String postText) {
        if (context != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("KEY_POST_TEXT", postText);
            editor.commit();
        }
    }

    // open post with publish key
    public static void openPostByKey(Context context, String publishKey) {
        // Opens the post by its publish key instead of an id, without scrolling to comments.
        if (context != null) {
            Intent intent = new Intent(context, PostPlusCommentActivity.class);
            intent.putExtra("postKey", publishKey);
            intent.putExtra("SCROLL_TO_COMMENT", false);
            context.startActivity(intent);
        }
    }

    // cache like state of post
    public static void cacheLikeState(Post post) {
        // Stores a state only when is_like, like_count and id are all present; a later call for
        // the same id replaces the earlier entry.
        if (post != null && post.is_like != null && post.like_count != null) {
            PageState state = new PageState(post.is_like, post.like_count);
            if (likeCache != null && post.id != null) {
                likeCache.put(post.id, state);
            }
        }
    }

    public static void clearLikeCache() {
        if (likeCache != null) {
            likeCache.clear();
        }
    }

    // get cache like state of post
    public static void applyCachedLikeState(Post post) {
        // post must be non-null. When the cache has its id, both like fields are overwritten from
        // the stored state; otherwise the post is left as is.
        if (likeCache != null && likeCache.containsKey(post.id)) {
            PageState state = likeCache.get(post.id);
            post.like_count = state.likeCount;
            post.is_like = state.isLiked;
        }
    }

    /**
     * The store is chosen by post_type: secret feeds for anonymous posts, social feeds otherwise.
     * Each stored copy is parsed with Gson, given the new is_like and like_count and written back
     * as JSON. A copy that fails to parse is saved unchanged.
     */
    private static void saveLikedPostToStore(Post post) {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        if (isAnonymous(post.post_type)) {
            List<SecretFeed> savedList = FeedMessageCache.getSecretFeedsByPostId(post.id);
            for (SecretFeed savedFeed : savedList) {
                try {
                    Post storedPost = gson.fromJson(savedFeed.getFeedJsonString(), Post.class);
                    storedPost.is_like = post.is_like;
                    storedPost.like_count = post.like_count;
                    String updatedPostJson = gson.toJson(storedPost);
                    savedFeed.setFeedJsonString(updatedPostJson);
                } catch (com.google.gson.JsonSyntaxException ex) {

                }
            }
            FeedMessageCache.saveSecretFeeds(savedList);
        } else {
            List<SocialFeed> savedList = FeedMessageCache.getSocialFeedsByPostId(post.id);
            for (SocialFeed savedFeed : savedList) {
                try {
                    Post storedPost = gson.fromJson(savedFeed.getFeedJsonString(), Post.class);
                    storedPost.is_like = post.is_like;
                    storedPost.like_count = post.like_count;
                    String updatedPostJson = gson.toJson(storedPost);
                    savedFeed.setFeedJsonString(updatedPostJson);
                } catch (com.google.gson.JsonSyntaxException ex) {

                }
            }
            FeedMessageCache.saveSocialFeeds(savedList);
        }
    }

    /**
     * Arguments go in the order type, id, report text, images. Success needs result true and a
     * non-null body; it dismisses through the host and shows report_sent. Any other reply goes to
     * handleErrorResponse, with report_error_unknown only when that returns null.
     */
    private static void sendCreateReport(final Context context, Integer type, Long id, String report, ArrayList<PostImage> images, final DialogHost dialogHost) {
        HttpRequestTask requestTask = new HttpRequestTask(context, false, null);
        requestTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject jsonObject) {
                if (response != null && jsonObject != null && jsonObject.optBoolean("result")) {
                    if (jsonObject.opt("body") != null) {
                        if (dialogHost != null) {
                            dialogHost.dismissDialog();
                        }
                        AppUtils.showToast(context, R.string.report_sent);
                        return;
                    }
                }
                if (AppUtils.handleErrorResponse(context, response, jsonObject) == null) {
                    AppUtils.showToast(context, R.string.report_error_unknown);
                }
            }
        };
        requestTask.execute(new RpcRequest("create_report").addToArgs(type).addToArgs(id).addToArgs(report).addToArgs(images));
    }

    /**
     * Sends get_avatar for the uid, parses the body into PostImageData and sends create_report
     * with type 2 and that img_id. Any failure along the way shows report_error_unknown and sends
     * no report.
     */
    private static void fetchAvatarAndReport(final Context context, final String report, Long userUid, final ArrayList<PostImage> images, final DialogHost dialogHost) {
        HttpRequestTask requestTask = new HttpRequestTask(context, false, null);
        requestTask.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject jsonObject) {
                if (response != null && jsonObject != null && jsonObject.optBoolean("result")) {
                    JSONObject rawJsonGet = jsonObject.optJSONObject("body");
                    if (rawJsonGet != null) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        try {
                            PostImageData imageData = gson.fromJson(rawJsonGet.toString(), PostImageData.class);
                            sendCreateReport(context, 2, imageData.img_id, report, images, dialogHost);
                            return;
                        } catch (com.google.gson.JsonSyntaxException ex) {
                            // ignore
                        }
                    }
                }
                AppUtils.showToast(context, R.string.report_error_unknown);
            }
        };
        requestTask.execute(new RpcRequest("get_avatar").addToArgs(userUid));
    }

    /**
     * notification must be non-null. It is marked checked only when it has an nid and the context
     * is an Activity. The post opens by id in either case.
     */
    public static final class PostClickListener implements View.OnClickListener {
        private final Context context;
        private final long postId;
        private final NotificationItem notification;

        public PostClickListener(Context context, long postId, NotificationItem notification) {
            this.context = context;
            this.postId = postId;
            this.notification = notification;
        }

        @Override
        public void onClick(View v) {
            if (notification.nid != null && context instanceof Activity) {
                NotificationStatusUpdater.markAsChecked((Activity) context, notification);
            }

            // open post by id
            Intent intent = new Intent(context, PostPlusCommentActivity.class);
            intent.putExtra("postId", postId);
            context.startActivity(intent);
        }
    }
}
