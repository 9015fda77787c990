/*
 * Moves a video attachment through three requests and an optional thumbnail upload, and reports
 * each step to the listener given at construction. preUploadMedia fetches a key, policy and
 * signature. uploadVideoFile sends the file with them, and its success hands them back so the
 * listener can call postUploadMedia, which stores the media id and then uploads the thumbnail. The
 * methods never call each other, so the listener's callbacks set the order. Each step overwrites
 * videoFile.request, and results land in the VideoFile fields mediaId, mediaJson, imageId,
 * imageData and imageUploaded.
 */
package es.fenralio.schoolmates.video.upload;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.main.post.PostImageData;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.video.callback.VideoUploadListener;
import es.fenralio.schoolmates.video.model.VideoFile;
import es.fenralio.schoolmates.video.model.VideoUploadParams;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoAttachmentManager {
    /**
     * Passed to every HttpRequestTask, and the thumbnail response is only accepted while it is
     * non-null.
     */
    Context context;
    /**
     * May be null: every callback is guarded, so requests still run but their outcome goes
     * unreported.
     */
    VideoUploadListener listener = null;

    public VideoAttachmentManager(Context context, VideoUploadListener videoUploadListener){
        super();
        this.context = context;
        this.listener = videoUploadListener;
    }


    /**
     * first request, get the upload key, policy and signature
     */
    public final void preUploadMedia(final VideoFile videoFile, final Long uid){
        // A null videoFile does nothing and fires no callback.
        if (videoFile != null) {
            // Replaces any earlier request held by the VideoFile; the response listener is
            // attached before start so it is in place when the reply arrives.
            videoFile.request = new HttpRequestTask(this.context, false, new RequestStartListener() {
                @Override
                public void onStart() {
                    if (VideoAttachmentManager.this.listener != null) {
                        VideoAttachmentManager.this.listener.onPreUploadStart(videoFile.path);
                    }
                }
            });
            videoFile.request.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    // Success needs result true and a body array with at least three entries, read
                    // as key, policy and signature. Anything else, including a JSONException
                    // below, ends in onPreUploadError.
                    if ((((response != null) && (json != null)) && json.optBoolean("result")) && json.optJSONArray("body") != null) {
                        JSONArray body = json.optJSONArray("body");
                        if (body.length() >= 3) {
                            String key = "";
                            String policy = "";
                            String signature = "";
                            try {
                                key = body.getString(0);
                                policy = body.getString(1);
                                signature = body.getString(2);
                                if (VideoAttachmentManager.this.listener != null) {
                                    // uid is only passed through to the listener, which hands it
                                    // to uploadVideoFile. A null uid arrives as the text "null".
                                    VideoAttachmentManager.this.listener.onPreUploadSuccess(videoFile, key, policy, signature,  uid + "");
                                    // Both returns skip the onPreUploadError call at the end of
                                    // the handler, so with no listener a success is silently
                                    // dropped.
                                    return;
                                }
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (VideoAttachmentManager.this.listener != null) {
                        VideoAttachmentManager.this.listener.onPreUploadError(videoFile.path);
                    }
                }
            };
            // The only argument is the MIME type the credentials are requested for.
            RpcRequest rpcRequest = new RpcRequest("pre_upload_media").addToArgs("video/mp4");
            videoFile.request.start(rpcRequest);
        }
    }

    /**
     * upload the video file by first request result
     */
    public final void uploadVideoFile(final VideoFile videoFile, final String key, final String policy, final String signature, final String uid){
        // Stays false when the path is null or empty or the file does not exist; then
        // onUploadError is reported at once, with no onUploadStart.
        boolean uploadStarted = false;
        if(videoFile != null) {
            videoFile.request = new HttpRequestTask(this.context, "http://medias.example/", new RequestStartListener() {
                @Override
                public void onStart() {
                    if ((VideoAttachmentManager.this.listener != null) && (videoFile != null)) {
                        VideoAttachmentManager.this.listener.onUploadStart(videoFile.path);
                    }
                }
            });
            videoFile.request.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    // Only HTTP 204 counts as success, so a 200 reply is reported as
                    // onUploadError; the JSON body is not read.
                    if ((response == null) || (response.statusCode != 204)) {
                        if ((VideoAttachmentManager.this.listener != null) && (videoFile != null)) {
                            VideoAttachmentManager.this.listener.onUploadError(videoFile.path);
                        }
                    } else if (VideoAttachmentManager.this.listener != null) {
                        // Hands the same key, policy and signature back for postUploadMedia; uid
                        // is not passed on.
                        VideoAttachmentManager.this.listener.onUploadSuccess(videoFile, key, policy, signature);
                    }
                }
            };
            if (((videoFile != null) && (videoFile.path != null)) && (!videoFile.path.isEmpty())) {
                File file = new File(videoFile.path);
                if (file.exists()) {
                    // Argument order must match VideoUploadParams: key, policy, signature,
                    // uid.
                    videoFile.request.start(new VideoUploadParams(file, key, policy, signature, uid));
                    uploadStarted = true;
                }
            }
            // For example, a path "/v.mp4" whose file is missing never starts a request and
            // reports onUploadError("/v.mp4").
            if ((!uploadStarted) && (this.listener != null) && (videoFile != null)) {
                this.listener.onUploadError(videoFile.path);
            }
        }
    }


    /**
     * Sends key, policy, signature and MIME type to post_upload_media; on success it stores the
     * returned media data on the VideoFile and, if imagePath is set, uploads that thumbnail as a
     * follow-up request.
     */
    public final void postUploadMedia(final VideoFile videoFile, final String key, String policy, String signature){
        if (videoFile != null) {
            videoFile.request = new HttpRequestTask(this.context, false, new RequestStartListener() {
                @Override
                public void onStart() {
                    if ((VideoAttachmentManager.this.listener != null) && (videoFile != null)) {
                        VideoAttachmentManager.this.listener.onPostUploadStart(videoFile.path);
                    }
                }
            });
            videoFile.request.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    // Success needs result true and a body object; anything else falls through to
                    // onPostUploadError at the end of the handler.
                    if ((((response != null) && (json != null)) && json.optBoolean("result")) && json.optJSONObject("body") != null) {
                        JSONObject body = json.optJSONObject("body");
                        if (body != null) {
                            // optLong yields 0 when media_id is absent or not a number, so such a
                            // reply stores mediaId 0.
                            Long media_id = body.optLong("media_id");
                            String media_host = body.optString("media_host");
                            String media_url = body.optString("media_url");
                            if ((media_id == null) || (videoFile == null)) {
                                if ((VideoAttachmentManager.this.listener != null) && (videoFile != null)) {
                                    VideoAttachmentManager.this.listener.onPostUploadError(videoFile.path);
                                }
                            } else {
                                // mediaId and mediaJson are set before the listener check, so they
                                // are filled even when no listener is registered.
                                videoFile.mediaId = media_id;
                                videoFile.mediaJson = body;
                                // The thumbnail upload and the imageUploaded update happen only
                                // inside this branch, so they need a listener.
                                if (VideoAttachmentManager.this.listener != null) {
                                    VideoAttachmentManager.this.listener.onPostUploadSuccess(videoFile.path);
                                    String host_url = "http://" + media_host + "/" + media_url;
                                    // With no thumbnail path there is nothing to send, so the
                                    // image step counts as done right away.
                                    if (videoFile.imagePath == null) {
                                        videoFile.imageUploaded = true;
                                    } else {
                                        final VideoFile video_file = videoFile;
                                        final VideoAttachmentManager fileData = VideoAttachmentManager.this;
                                        File file = new File(videoFile.imagePath);
                                        // The image request replaces the post-upload request in
                                        // videoFile.request and posts to the API base URL plus
                                        // "image_upload".
                                        videoFile.request = new HttpRequestTask(VideoAttachmentManager.this.context, URLUtils.apiBaseUrl + "image_upload", new RequestStartListener() {
                                            @Override
                                            public void onStart() {
                                                if ((fileData.listener != null) && (video_file != null)) {
                                                    fileData.listener.onImageUploadStart(video_file.path);
                                                }
                                            }
                                        });
                                        video_file.request.listener = new ResponseListener() {
                                            @Override
                                            public void onResponse(HttpResponse response, JSONObject json) {
                                                boolean parsed = false;
                                                // The image step succeeds only with a context, a
                                                // response, result true and a body that converts to
                                                // PostImageData. A JsonSyntaxException from the
                                                // conversion leaves parsed false and reports
                                                // onImageUploadError.
                                                if ((((fileData.context != null) && (response != null)) && (json != null)) && json.optBoolean("result")) {
                                                    JSONObject body = json.optJSONObject("body");
                                                    if (body != null) {
                                                        Gson gson = new Gson();
                                                        try {
                                                            PostImageData galleryImageData = gson.fromJson(body.toString(), PostImageData.class);
                                                            // The server's img_id becomes imageId, and the whole
                                                            // parsed object is kept in imageData.
                                                            video_file.imageId = galleryImageData.img_id;
                                                            video_file.imageData = galleryImageData;
                                                            parsed = true;
                                                        } catch (JsonSyntaxException e) {

                                                        }
                                                    }
                                                }
                                                if (parsed) {
                                                    // imageUploaded is only set true on success; on
                                                    // error it keeps its earlier value.
                                                    video_file.imageUploaded = true;
                                                    if (fileData.listener != null) {
                                                        fileData.listener.onImageUploadSuccess(video_file.path);
                                                    }
                                                } else if (fileData.listener != null) {
                                                    fileData.listener.onImageUploadError(video_file.path);
                                                }
                                            }
                                        };
                                        // Sends the raw thumbnail File, unlike the other steps,
                                        // which send an RpcRequest or VideoUploadParams.
                                        video_file.request.start(file);
                                    }
                                }
                                // Returning here keeps a handled success from also reaching
                                // onPostUploadError.
                                return;
                            }
                            return;
                        }
                    }
                    // Reached when the response or JSON is null, result is false or the body
                    // object is missing.
                    if ((VideoAttachmentManager.this.listener != null) && (videoFile != null)) {
                        VideoAttachmentManager.this.listener.onPostUploadError(videoFile.path);
                    }
                }
            };
            // Arguments are sent in a fixed order: key, policy, signature, then the MIME type.
            RpcRequest rpcRequest = new RpcRequest("post_upload_media").addToArgs(key).addToArgs(policy).addToArgs(signature).addToArgs("video/mp4");
            // The request starts only after its response listener is set, so the reply is always
            // routed to the handler above.
            videoFile.request.start(rpcRequest);
        }
    }
}
