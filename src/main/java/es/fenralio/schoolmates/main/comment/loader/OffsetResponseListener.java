/*
 * Parses offset_comment responses into Comment objects and reports them, with the request's token,
 * to the loader's listener.
 */
package es.fenralio.schoolmates.main.comment.loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.main.post.Comment;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects "body" to be a flat array of comments, unlike the nested shape in PageResponseListener. An
 * empty array still counts as success and appends an empty list. Any other outcome sends
 * onOffsetLoadFailed.
 */
public final class OffsetResponseListener implements ResponseListener {
    final long requestToken;
    final CommentLoader loader;

    public OffsetResponseListener(CommentLoader loader, long requestToken) {
        this.loader = loader;
        this.requestToken = requestToken;
    }

    @Override
    public void onResponse(HttpResponse res, JSONObject result) {
        boolean done = false;

        if (res != null && result != null) {
            // A missing "result" reads as false and falls through to the failure call.
            if (result.optBoolean("result")) {
                JSONArray arr = result.optJSONArray("body");
                if (arr != null) {
                    Gson gson = new Gson();
                    ArrayList<Comment> cmts = new ArrayList<Comment>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.optJSONObject(i);
                        // Elements that are not objects are skipped, and one that Gson rejects is
                        // dropped silently, so ten elements with one malformed give nine comments.
                        if (obj != null) {
                            Comment cmt = null;
                            try {
                                cmt = gson.fromJson(obj.toString(), Comment.class);
                                cmts.add(cmt);
                            } catch (JsonSyntaxException e) {
                            }
                        }
                    }

                    done = true;

                    if (this.loader.listener != null) {
                        this.loader.listener.onOffsetLoaded(cmts, this.requestToken);
                    }
                    // Returning here keeps the failure call below from also firing.
                    return;
                }
            }
        }

        // Reached when res or result is null, "result" is not true, or "body" is not an array.
        if (!done && this.loader.listener != null) {
            this.loader.listener.onOffsetLoadFailed(this.requestToken);
        }
    }
}
