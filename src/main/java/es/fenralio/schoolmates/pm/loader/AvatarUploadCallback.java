/*
 * Handles the avatar upload reply for an AvatarPicker. Success needs result true and a body
 * object. It then tells the listener and chains a get_conversation_avatar request, whose
 * ConversationAvatarCallback hides the progress later. Otherwise this class hides the progress
 * itself and reports onAvatarUpdateFailed.
 */
package es.fenralio.schoolmates.pm.loader;

import es.fenralio.schoolmates.FileUtils;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import org.json.JSONObject;

public final class AvatarUploadCallback implements ResponseListener {
    final AvatarPicker picker;

    public AvatarUploadCallback(AvatarPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onResponse(HttpResponse response, JSONObject responseJson) {
        boolean success = response != null && responseJson != null && responseJson.optBoolean("result");
        if (success) {
            JSONObject body = responseJson.optJSONObject("body");
            if (body != null) {
                if (picker.listener != null) {
                    picker.listener.onAvatarUploaded();
                }
                long conversationId = picker.conversationId;
                // Fetch the updated avatar of the conversation
                HttpRequestTask task = new HttpRequestTask(picker.host, false, null);
                task.listener = new ConversationAvatarCallback(picker, conversationId);
                task.execute(new RpcRequest("get_conversation_avatar").addToArgs(conversationId));
            } else {
                // A success with no body is treated as a failure, so the progress is still hidden
                // and the listener told.
                success = false;
            }
        }
        if (!success) {
            if (picker.progressView != null) {
                picker.progressView.hideProgress();
            }
            if (picker.listener != null) {
                picker.listener.onAvatarUpdateFailed();
            }
        }
        // Runs on every outcome, after the crop output has been sent.
        FileUtils.clearTempImages(picker.host);
    }
}
