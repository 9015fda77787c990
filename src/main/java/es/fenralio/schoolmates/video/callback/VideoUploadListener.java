/*
 * Callbacks for a video upload that runs as pre-upload, file upload and post-upload requests plus
 * an optional thumbnail upload, each with start, success and error events, most keyed by the
 * video's local path.
 */
package es.fenralio.schoolmates.video.callback;

import es.fenralio.schoolmates.video.model.VideoFile;

public interface VideoUploadListener {

    void onPreUploadStart(String path);
    /**
     * uid receives the user id as text, possibly "null".
     */
    void onPreUploadSuccess(VideoFile videoFile, String key, String policy, String signature, String uid);
    void onPreUploadError(String path);
    void onUploadStart(String path);
    void onUploadSuccess(VideoFile videoFile, String key, String policy, String signature);
    void onUploadError(String path);
    void onPostUploadStart(String path);
    void onPostUploadSuccess(String path);
    void onPostUploadError(String path);
    void onImageUploadStart(String path);
    void onImageUploadSuccess(String path);
    void onImageUploadError(String path);

}
