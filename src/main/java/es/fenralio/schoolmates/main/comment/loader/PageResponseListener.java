/*
 * Parses page_comments responses and reports the comments, with the request's token, to the
 * loader's listener.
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
 * Expects "body" to be an array whose first element is an array of comments, such as
 * [[{...},{...}]]. When that inner array exists, onPageLoaded receives the parsed list, which
 * may be empty. Any other shape sends only onPageLoadFailed.
 */
public final class PageResponseListener implements ResponseListener {
    final long requestToken;
    final CommentLoader loader;

    public PageResponseListener(CommentLoader loader, long requestToken) {
        this.loader = loader;
        this.requestToken = requestToken;
    }

    @Override
    public void onResponse(HttpResponse res, JSONObject result) {
        // Set only once the inner array is found, so onPageLoadFailed fires only when no inner
        // array was found.
        boolean done = false;

        if (res != null && result != null) {
            if (result.optBoolean("result")) {
                JSONArray commentList = result.optJSONArray("body");
                if (commentList != null) {
                    // optJSONArray(0) is null when body is empty or its first element is not an
                    // array, so a body of [] or [{...}] is a failure.
                    JSONArray arr = commentList.optJSONArray(0);
                    if (arr != null) {
                        // Set before parsing, so even when every element fails to parse, the
                        // listener gets onPageLoaded with an empty list.
                        done = true;

                        Gson gson = new Gson();
                        ArrayList<Comment> cmts = new ArrayList<Comment>();

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.optJSONObject(i);
                            if (obj != null) {
                                Comment cmt = null;
                                try {
                                    cmt = gson.fromJson(obj.toString(), Comment.class);
                                    cmts.add(cmt);
                                } catch (JsonSyntaxException e) {
                                    // A malformed element is logged and skipped; the rest of the
                                    // page is still delivered.
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (this.loader.listener != null) {
                            this.loader.listener.onPageLoaded(cmts, this.requestToken);
                        }
                    }
                }
            }
        }

        if (!done && this.loader.listener != null) {
            this.loader.listener.onPageLoadFailed(this.requestToken);
        }
    }
}
