package es.fenralio.schoolmates.utils;

import android.content.Context;
import android.widget.TextView;

import es.fenralio.R;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.main.post.UploadState;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

/**
 * Success needs a non-null response and result, "result" true, and a "body" object that parses
 * into PostImageData. Only then are imageId and payload set. Any other outcome, including a
 * swallowed parse error, shows fail. With a null context, nothing changes.
 */
final class UploadResultCallback implements ResponseListener {
    final Context context;
    final UploadState uploadState;
    final TextView progressText;

    UploadResultCallback(Context context, UploadState uploadState, TextView progressText) {
        this.context = context;
        this.uploadState = uploadState;
        this.progressText = progressText;
    }

    @Override
    public final void onResponse(HttpResponse response, JSONObject result) {
        if (context == null) return;

        boolean parseSuccess = false;
        if (response != null && result != null) {
            if (result.optBoolean("result")) {
                JSONObject content = result.optJSONObject("body");
                if (content != null) {

                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    try {
                        PostImageData img = gson.fromJson(content.toString(), PostImageData.class);
                        uploadState.imageId = img.img_id;
                        uploadState.payload = img;
                        parseSuccess = true;
                    } catch (com.google.gson.JsonSyntaxException ignored) {
                    }
                }
            }
        }

        if (progressText != null) {
            progressText.setText(parseSuccess ? context.getString(R.string.done) : context.getString(R.string.fail));
        }
    }
}
