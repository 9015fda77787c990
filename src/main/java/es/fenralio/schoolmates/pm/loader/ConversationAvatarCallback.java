/*
 * Receives the get_conversation_avatar reply chained after an upload. It first hides the progress
 * shown since the upload started, whatever the outcome. It then maps the body into PostImageData
 * with Gson and passes it with the conversation id to onAvatarLoaded. A failed result, a missing
 * body or JSON that Gson cannot map reaches no listener.
 */
package es.fenralio.schoolmates.pm.loader;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;

import org.json.JSONObject;

final class ConversationAvatarCallback implements ResponseListener {
    final AvatarPicker picker;
    /**
     * Captured when the request is made, so a later pickAvatar for another conversation does not
     * change which id is reported.
     */
    final long conversationId;

    ConversationAvatarCallback(AvatarPicker picker, long conversationId) {
        this.picker = picker;
        this.conversationId = conversationId;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        if (picker.progressView != null) {
            picker.progressView.hideProgress();
        }
        if (response != null && responseJson != null && responseJson.optBoolean("result")) {
            JSONObject body = responseJson.optJSONObject("body");
            if (body != null) {
                try {
                    PostImageData imageData = new Gson().fromJson(body.toString(), PostImageData.class);
                    if (picker.listener != null) {
                        picker.listener.onAvatarLoaded(conversationId, imageData);
                    }
                } catch (JsonSyntaxException e) {
                }
            }
        }
    }
}
