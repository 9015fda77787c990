/*
 * Toggles the current user's like on one comment when its like button is tapped. onClick reads the
 * comment's liked flag, sends like_comment or unlike_comment with the comment id, and the response
 * listener then writes the new state and the server's count back into the Comment object, the icon
 * and the count view. It also posts a TimedFlag event on the default EventBus so other listeners
 * can update the same comment. The Comment passed in is changed in place, so every holder of that
 * object sees the new state.
 */
package es.fenralio.schoolmates.main.post;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.model2.TimedFlag;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LikeClickListener implements View.OnClickListener {
    private final String tag = this.getClass().getSimpleName();

    private ImageView likeIcon;

    final Context context;
    final Comment comment;
    final TextView countView;

    public LikeClickListener(Context context, Comment comment, TextView countView, ImageView
            likeIcon) {
        this.context = context;
        this.comment = comment;
        this.countView = countView;
        this.likeIcon = likeIcon;
    }

    @Override
    public final void onClick(View v) {
        final ImageView icon = likeIcon;
        boolean isLiked = false;
        // A null is_like counts as not liked, so the first tap on a comment with no flag sends a
        // like.
        if (comment.is_like != null && comment.is_like) {
            isLiked = true;
        }

        // Copied into a final local so the callback reads the reply against the state at tap time,
        // not against whatever is_like holds when the response arrives.
        final boolean _isLiked = isLiked;

        HttpRequestTask task = new HttpRequestTask(context, false, new RequestStartListener() {
            @Override
            public void onStart() {
            }
        });
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse httpResponse, JSONObject json) {
                boolean earlyStop = false;
                // Success needs a non-null response, a JSON body and a true "result"; anything
                // else stops before any parsing.
                if (httpResponse != null && json != null && json.optBoolean("result")) {
                    // request succeeded
                } else {
                    // handleErrorResponse gets the first chance to report the error; only when it
                    // returns null is the generic connection toast shown, and both paths skip the
                    // update below.
                    if (AppUtils.handleErrorResponse(context, httpResponse, json) != null) {
                        earlyStop = true;
                    } else {
                        AppUtils.showToast(context, R.string.connection_problem);
                        earlyStop = true;
                    }
                }

                if (!earlyStop) {
                    //now parse success result.

                    Long latestLikeCount;
                    try {
                        // "body" carries the updated like count; if it is missing or not a number
                        // the count is null, the error toast is shown and neither the comment nor
                        // the icon changes.
                        latestLikeCount = json.getLong("body");
                    } catch (JSONException e) {
                        latestLikeCount = null;
                        AppUtils.logError();
                    }


                    if (!_isLiked) {
                        if (latestLikeCount != null) {
                            comment.is_like = true;
                            comment.like_count = latestLikeCount;

                            icon.setImageResource(R.drawable.ic_liked);
                            AppUtils.showToast(context, R.string.like_success);

                            // The event carries the comment id, the new liked state and the new
                            // count, e.g. (42, true, 8) after liking comment 42 that now has 8
                            // likes.
                            de.greenrobot.event.EventBus.getDefault().post(new TimedFlag(comment.id, true, latestLikeCount));
                        } else {
                            AppUtils.showToast(context,
                                    R.string.something_get_wrong);
                        }
                    } else {
                        if (latestLikeCount != null) {
                            comment.is_like = false;
                            comment.like_count = latestLikeCount;

                            icon.setImageResource(R.drawable.ic_not_like);
                            AppUtils.showToast(context, R.string.unlike_success);

                            de.greenrobot.event.EventBus.getDefault().post(new TimedFlag(comment.id, false, latestLikeCount));
                        } else {
                            AppUtils.showToast(context,
                                    R.string.something_get_wrong);
                        }

                    }

                    if (latestLikeCount != null) {
                        countView.setText(AppUtils.formatCount(latestLikeCount) + "");
                    }
                }
            }
        };

        RpcRequest request;
        // Chosen from the same isLiked value the callback uses, so the request sent and the way
        // its result is handled always match.
        if (isLiked) {
            request = new RpcRequest("unlike_comment").addToArgs(comment.id);
        } else {
            request = new RpcRequest("like_comment").addToArgs(comment.id);
        }

        task.execute(request);
    }
}
