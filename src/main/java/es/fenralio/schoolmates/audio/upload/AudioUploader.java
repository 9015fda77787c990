/*
 * Runs the three network steps that upload one audio recording and reports each step to an
 * AudioRecorderView. requestPreUpload calls pre_upload_media and passes on the returned key,
 * policy and signature. uploadFile sends the file with those values to the media host.
 * finishUpload calls post_upload_media and stores the resulting mediaId and mediaJson on the
 * RecordingState. The class does not start the next step itself; each success callback hands the
 * caller the values the next call takes. Every step replaces state.task, so
 * AudioUtils.cancelUpload reaches the most recently started step.
 */
package es.fenralio.schoolmates.audio.upload;

import android.content.Context;

import es.fenralio.schoolmates.audio.callback.AudioRecorderView;
import es.fenralio.schoolmates.audio.model.AudioFileEntry;
import es.fenralio.schoolmates.audio.model.RecordingState;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioUploader {

    private Context context;
    /**
     * Package-private and may be null. When it is null, every start, success and error
     * notification is skipped, though finishUpload still updates the state.
     */
    AudioRecorderView callbacks;

    public AudioUploader(Context context, AudioRecorderView callback) {
        this.context = context;
        this.callbacks = callback;

    }

    /**
     * A null state does nothing. userId is not sent with the request; it is only passed on as text
     * to onAudioPreUploadSuccess, so a null userId arrives as the string "null".
     */
    public final void requestPreUpload(final RecordingState state, final Long userId) {
        if (state != null) {
            state.task = new HttpRequestTask(context, false, new RequestStartListener() {
                @Override
                public void onStart() {
                    if (callbacks != null) {
                        callbacks.onAudioPreUploadStart(state.fileName);
                    }
                }
            });

            // The listener is attached after the task is built and before start, so it is in place
            // when the response arrives.
            state.task.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    // Anything short of result true with a body array of at least three strings
                    // ends in onAudioPreUploadError. The first three entries go to onAudioPreUploadSuccess in order.
                    boolean error = true;
                    if (response != null && json != null ) {
                        boolean success = json.optBoolean("result");
                        if (success) {
                            JSONArray slot = json.optJSONArray("body");
                            if (slot != null) {
                                int slotLength = slot.length();
                                if (slotLength >= 3) {
                                    try {
                                        final String key = slot.getString(0);
                                        String policy = slot.getString(1);
                                        String signature = slot.getString(2);
                                        if (callbacks != null){
                                            error = false;
                                            // error is cleared only when a callback can receive
                                            // the result. The error callback below is also gated
                                            // on callbacks, so with no callbacks neither one
                                            // fires.
                                            callbacks.onAudioPreUploadSuccess(state, key, policy, signature, String.valueOf(userId));
                                        }
                                    } catch (JSONException e) {
                                        // A JSONException while reading the three entries leaves
                                        // error true, so the call ends in onAudioPreUploadError.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    if (error) {
                        if (callbacks != null) {
                            callbacks.onAudioPreUploadError(state.fileName);
                        }
                    }
                }
            };

            final RpcRequest request = new RpcRequest("pre_upload_media");
            state.task.start(request);
        }
    }

    /**
     * A null state does nothing. The four credential values are packed into the AudioFileEntry and
     * also passed back unchanged to onAudioUploadSuccess, ready for finishUpload.
     */
    public final void uploadFile(final RecordingState state, final String key, final String policy, final String signature, final String uid) {
        if (state != null) {
            state.task = new HttpRequestTask(context, "http://media.example/", new RequestStartListener() {
                @Override
                public void onStart() {
                    if (callbacks != null) {
                        if (state != null) {
                            callbacks.onAudioUploadStart(state.fileName);
                        }
                    }
                }
            });

            state.task.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    // Only HTTP 204 counts as success; any other status, or no response, calls
                    // onAudioUploadError.
                    if (response != null && response.statusCode == 204 ) {
                        if (callbacks != null) {
                            callbacks.onAudioUploadSuccess(state, key, policy, signature, uid);
                        }
                    } else {
                        if (callbacks != null) {
                            if (state != null) {
                                callbacks.onAudioUploadError(state.fileName);
                            }
                        }
                    }
                }
            };

            // A missing or empty file never reaches uploadAudio and reports onAudioUploadError instead.
            boolean fileExists = false;
            if (state != null && state.fileName != null && !state.fileName.isEmpty()) {
                File file = new File(state.fileName);
                if (file.exists()) {
                    // The entry carries the file and all four values from the pre-upload step.
                    // task.start runs only here, when the file exists.
                    AudioFileEntry entry = new AudioFileEntry(new File(state.fileName), key, policy, signature, uid);
                    state.task.start(entry);
                    fileExists = true;
                }
            }

            if (!fileExists) {
                if (callbacks != null) {
                    if (state != null) {
                        callbacks.onAudioUploadError(state.fileName);
                    }
                }
            }
        }
    }

    /**
     * A null state does nothing. Unlike uploadFile, no uid is sent; only key, policy and signature
     * go to post_upload_media.
     */
    public final void finishUpload(final RecordingState state, final String key, final String policy, final String signature) {
        if (state != null) {
            state.task = new HttpRequestTask(context, false, new RequestStartListener() {
                @Override
                public void onStart() {
                    if (callbacks != null) {
                        if (state != null) {
                            callbacks.onAudioPostUploadStart(state.fileName);
                        }
                    }
                }
            });

            state.task.listener = new ResponseListener() {
                @Override
                public void onResponse(HttpResponse response, JSONObject json) {
                    boolean error = true;
                    if (response != null && json != null) {
                        boolean success = json.optBoolean("result");
                        if (success) {
                            JSONObject body = json.optJSONObject("body");
                            if (body != null) {
                                // A body without media_id is not an upload, so the error status
                                // is shown instead.
                                Long mediaId = body.has("media_id") ? body.optLong("media_id") : null;
                                if (mediaId != null && state != null) {
                                    // AudioUtils reads mediaId to decide a row is uploaded and
                                    // reads mediaJson to build the post's media list. Both are set even
                                    // when callbacks is null.
                                    state.mediaId = mediaId;
                                    state.mediaJson = body;

                                    if (callbacks != null) {
                                        error = false;
                                        callbacks.onAudioPostUploadSuccess(state.fileName);
                                        // onViewReady follows success so the caller can refresh
                                        // the row now that it counts as uploaded.
                                        callbacks.onViewReady();
                                    }
                                }
                            }
                        }
                    }

                    if (error) {
                        if (callbacks != null) {
                            if (state != null) {
                                callbacks.onAudioPostUploadError(state.fileName);
                            }
                        }
                    }
                }
            };

            // The key, policy and signature are sent as positional args in this order.
            RpcRequest request = (new RpcRequest("post_upload_media")).addToArgs(key).addToArgs(policy).addToArgs(signature);
            state.task.start(request);
        }
    }
}
