package es.fenralio.schoolmates.video.callback;

import es.fenralio.schoolmates.video.model.VideoFile;

/**
 * Stage callbacks keyed by the video's local path. An error can arrive without a start event for
 * that stage.
 */
public interface VideoUploadListener {

    void onPreUploadStart(String path);
    /**
     * fileName receives the media id as text, possibly "null".
     */
    void onPreUploadSuccess(VideoFile videoFile, String video_id, String host, String upload_url, String fileName);
    void onPreUploadError(String path);
    void onUploadStart(String path);
    void onUploadSuccess(VideoFile videoFile, String video_id, String host, String upload_url);
    void onUploadError(String path);
    void onPostUploadStart(String path);
    void onPostUploadSuccess(String path);
    void onPostUploadError(String path);
    void onImageUploadStart(String path);
    void onImageUploadSuccess(String path);
    void onImageUploadError(String path);

}
