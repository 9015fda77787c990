package es.fenralio.schoolmates.pm.callback;

import es.fenralio.schoolmates.main.post.PostImageData;

/**
 * Reports the results of a group-avatar change: no image, crop failed, upload failed or done, new avatar loaded.
 */
public interface ConversationLoadListener {

    public void onImageUnavailable();

    public void onAvatarUpdateFailed();

    public void onCropFailed(String message);

    public void onAvatarUploaded();

    public void onAvatarLoaded(long id, PostImageData data);
}
