package es.fenralio.schoolmates.main.comment.loader;

import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

/**
 * Success requires a non-null response, a true "result" and an object "body". Only then is
 * onCommentSent sent, and the body's contents are not read. Every other outcome passes the raw
 * response and JSON to onSendFailed.
 */
public final class SendResponseListener implements ResponseListener {
    final CommentLoader loader;

    public SendResponseListener(CommentLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onResponse(HttpResponse res, JSONObject result) {
        boolean done = false;

        if (res != null && result != null) {
            if (result.optBoolean("result")) {
                JSONObject jobj = result.optJSONObject("body");
                if (jobj != null) {
                    done = true;
                    if (this.loader.listener != null) {
                        this.loader.listener.onCommentSent();
                    }
                }
            }
        }

        if (!done && this.loader.listener != null) {
            this.loader.listener.onSendFailed(res, result);
        }
    }
}
