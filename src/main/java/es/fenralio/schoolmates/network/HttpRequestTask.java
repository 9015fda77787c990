/*
 * Sends requests to the app's API over one shared OkHttp client, either as a background AsyncTask
 * or synchronously through request(). A caller builds the task with a constructor that sets the
 * url, auth and session-error handling, assigns listener and progressListener, then calls start().
 * onPreExecute checks the network. doInBackground turns the parameter into a JSON POST, a JPEG PUT
 * or a multipart upload. onPostExecute parses the reply and either logs out on a lost session or
 * hands the reply to listener. The current OkHttp call is kept in call so cancelRequest can abort
 * it from another thread, and static helpers parse replies, detect lost sessions and post RPCs
 * asynchronously.
 */
package es.fenralio.schoolmates.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import es.fenralio.R;
import es.fenralio.gcm.GcmUtils;
import es.fenralio.schoolmates.AppUtils;
import es.fenralio.schoolmates.AuthUtils;
import es.fenralio.schoolmates.OnShowDialogListener;
import es.fenralio.schoolmates.URLUtils;
import es.fenralio.schoolmates.audio.AudioUtils;
import es.fenralio.schoolmates.audio.model.AudioFileEntry;
import es.fenralio.schoolmates.video.model.VideoUploadParams;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask {
    /**
     * Media type for every JSON body built here; it is set in the static initializer.
     */
    public static final MediaType jsonMediaType;
    /**
     * Shared by all tasks: once the upgrade dialog has been shown for a 426 reply, later replies
     * never show it again, since nothing here clears the flag.
     */
    public static boolean updateDialogShown = false;
    /**
     * Default endpoint for constructors that take no url and for the static RPC helpers;
     * apiBaseUrl is joined to the path as is, with no separator added.
     */
    private static final String baseUrl = URLUtils.apiBaseUrl + "api_v1";
    /**
     * Called on the main thread with the outcome; both arguments are null when the task is
     * cancelled or no reply was obtained.
     */
    public ResponseListener listener;
    /**
     * Optional; when it is present, onPreExecute also checks the network and cancels the task if
     * the network is down.
     */
    private RequestStartListener startListener;
    public ProgressListener progressListener;
    private final Context context;
    private final String url;
    /**
     * When true, the JSON POSTs built in doRequest carry no Auth-Token header.
     */
    private final boolean withoutAuth;
    /**
     * When non-empty, this token is sent as Auth-Token in place of the stored credentials.
     */
    private final String authToken;
    /**
     * Sent as a Conversation-ID header, and only on JPEG uploads.
     */
    private Long conversationId;
    /**
     * Cleared when onPreExecute cancels for lack of network, so that onCancelled stays silent in
     * that case.
     */
    private boolean callbackEnabled = true;

    /**
     * One client serves all instances and the static helpers, so connection settings and timeouts
     * are shared.
     */
    public static OkHttpClient client;

    /**
     * Every public constructor ends here; handleErrors decides whether a 406 session error logs
     * the user out.
     */
    private HttpRequestTask(Context context, String url, boolean withoutAuth,
                            RequestStartListener startListener, String authToken,
                            Long conversationId, boolean handleErrors) {
        this.context = context;
        this.url = url;
        this.withoutAuth = withoutAuth;
        this.startListener = startListener;
        this.authToken = authToken;
        this.conversationId = conversationId;
        this.handleErrors = handleErrors;
    }

    /**
     * Targets baseUrl with no auth headers and session-error handling on.
     */
    public HttpRequestTask(Context context, RequestStartListener startListener) {
        this(context, true, startListener);
    }

    /**
     * Targets baseUrl with no auth headers and session-error handling off; only the byte
     * constructor reaches it.
     */
    private HttpRequestTask(
            Context context, RequestStartListener startListener, char ignored) {
        this(context, baseUrl, true, startListener, null, null, false);
    }

    /**
     * Targets a custom url with no auth headers and session-error handling on.
     */
    public HttpRequestTask(Context context, String url, RequestStartListener startListener) {
        this(context, url, true, startListener, null, null, true);
    }

    /**
     * Targets baseUrl; the caller picks whether auth headers go out, and session-error handling is
     * on.
     */
    public HttpRequestTask(Context context, boolean withoutAuth,
                           RequestStartListener startListener) {
        this(context, baseUrl, withoutAuth, startListener, null, null, true);
    }

    /**
     * Same as the url constructor, plus a conversation id that only JPEG uploads use.
     */
    public HttpRequestTask(Context context, String url, RequestStartListener startListener,
                           Long conversationId) {
        this(context, url, true, startListener, null, conversationId, true);
    }

    /**
     * Authenticated with the given token on baseUrl, with session-error handling off, so a lost
     * session reaches the listener instead of logging out.
     */
    public HttpRequestTask(Context context, RequestStartListener startListener, String authToken) {
        this(context, baseUrl, false, startListener, authToken, null, false);
    }

    // ignored is just for differentiating between this and the public one
    public HttpRequestTask(Context context, RequestStartListener startListener, byte ignored) {
        this(context, startListener, '\0');
    }

    static {
        // Timeouts are 20 s to connect or read and 15 s to write.
        client = new OkHttpClient();
        client.setReadTimeout(20000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(15000, TimeUnit.MILLISECONDS);
        client.setConnectTimeout(20000, TimeUnit.MILLISECONDS);
        jsonMediaType = MediaType
                .parse("application/json; charset=utf-8");
    }

    /**
     * The latest OkHttp call this task started, visible to the package so CancelTask can abort it;
     * each request or upload overwrites it.
     */
    Call call;

    @Override
    protected Object doInBackground(Object[] params) {
        // A task cancelled in onPreExecute still reaches this point; returning null skips the
        // request.
        if (!isCancelled()) {
            // Only the first parameter is used, and start passes exactly one.
            return doRequest(context, params[0], url, withoutAuth);
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        // A null response means no reply was obtained; parseResponse then yields null, and the
        // listener gets (null, null).
        HttpResponse response = (HttpResponse) o;
        super.onPostExecute(response);
        // Passing true lets a 426 reply show the upgrade dialog, which needs context to be an
        // Activity.
        JSONObject responseJson = parseResponse(context, response, true);
        // On a lost session the user is logged out, and the listener is not called at all.
        if (isSessionInvalid(response, responseJson, handleErrors)) {
            AppUtils.logout(context, true);
        } else if (listener != null) {
            listener.onResponse(response, responseJson);
        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // The values must be a Long array; only its first element reaches progressListener.
        Long[] progress = (Long[]) values;
        super.onProgressUpdate(progress);
        if (progressListener != null) {
            progressListener.onProgress(progress[0]);
        }
    }

    /**
     * Runs synchronously on the calling thread against the task's url, bypassing onPreExecute and
     * the listeners. Keep it off the main thread.
     */
    public final HttpResponse request(Context context, Object params, boolean withoutAuth) {
        return doRequest(context, params, url, withoutAuth);
    }

    /**
     * Picks the request shape from the runtime type of params. A String is sent as the JSON body
     * as is, and an RpcRequest is sent through Gson. A List of NameValuePair becomes a flat JSON
     * object, a File becomes a JPEG PUT, and audio and video entries become multipart uploads. Any
     * other type, or an empty body, yields a bare POST of "{}". Returns null when context is null,
     * when the client is null or when the call throws IOException.
     */
    private HttpResponse doRequest(Context context, Object params,
                                   String url, boolean withoutAuth) {
        HttpResponse response = null;

        // A null context skips the request entirely and returns null.
        if (context != null) {
            String bodyContent = "";
            File file = null;

            if (params instanceof String) {
                bodyContent = (String) params;
            } else if (params instanceof RpcRequest) {
                bodyContent = ((RpcRequest) params).getJsonString();
            } else if (params instanceof List) {
                // Each element must be a NameValuePair. For example, pairs (a,1) and (b,2) become
                // {"a":"1","b":"2"}, and a repeated name keeps its last value.
                List paramsList = (List) params;
                JSONObject jsonObject = new JSONObject();
                try {
                    for (Object aParamsList : paramsList) {
                        NameValuePair param = (NameValuePair) aParamsList;
                        jsonObject.put(param.getName(), param.getValue());
                    }
                    bodyContent = jsonObject.toString();
                } catch (JSONException e) {
                    AppUtils.noOp();
                }
            } else if (params instanceof File) {
                file = (File) params;
            } else if (params instanceof AudioFileEntry) {
                // Uploads return before any auth header is built and go to a fixed endpoint, not
                // to url.
                return uploadAudio((AudioFileEntry) params);
            } else if (params instanceof VideoUploadParams) {
                return uploadVideo((VideoUploadParams) params);
            }

            Request.Builder requestBuilder = new Request.Builder();
            // isEmpty is called on this result below, so GcmUtils.getToken must not return null.
            String gcmToken = GcmUtils.getToken(context);
            // Only a non-empty body gets the explicit Content-Type, User-Agent and GCM-Token
            // headers.
            if (!bodyContent.equals("")) {
                requestBuilder.url(url);
                requestBuilder.addHeader("Content-Type", "application/json");
                requestBuilder.addHeader("User-Agent", "Android/" +
                        AppUtils.getAppVersionName(context));
                if (!gcmToken.isEmpty()) {
                    requestBuilder.addHeader("GCM-Token", gcmToken);
                }
                requestBuilder.post(RequestBody.create(jsonMediaType, bodyContent));
            } else {
                // File uploads leave here and build their own headers and a PUT.
                if (file != null) {
                    return uploadFile(file, gcmToken, url);
                }
                requestBuilder.url(url);
                // An empty or unrecognised parameter still POSTs an empty JSON object, without the
                // User-Agent and GCM-Token headers that the other branch adds.
                requestBuilder.post(RequestBody.create(jsonMediaType, "{}"));
            }

            // Auth headers go out only when withoutAuth is false. A non-empty authToken wins
            // over the stored credentials.
            if (!withoutAuth) {
                if (authToken != null && !authToken.isEmpty()) {
                    requestBuilder.addHeader("Auth-Token", authToken);
                } else {
                    AuthUtils.addAuthHeader(requestBuilder, context);
                }
            }

            Response oKHttpResponse = null;
            try {
                if (client != null) {
                    Request request = requestBuilder.build();
                    // Stored before execute so CancelTask can cancel the call while it blocks; a
                    // cancelled call throws IOException.
                    call = client.newCall(request);
                    oKHttpResponse = call.execute();
                }
            } catch (IOException e) {
                // Timeouts, network failures and cancellation all end here and leave
                // oKHttpResponse null, so the method returns null.
                e.printStackTrace();
            }
            if (oKHttpResponse != null) {
                response = new HttpResponse();
                // Every status code is kept, including error codes; only the body read below can
                // fail separately.
                response.statusCode = oKHttpResponse.code();
                try {
                    if (oKHttpResponse.body() != null) {
                        response.body = oKHttpResponse.body().string();
                    }
                } catch (OutOfMemoryError e) {
                    // A body too large to hold in memory leaves response with its status but a
                    // null body, and a feedback report carrying the request body is sent.
                    String debugInfo = "Empty";
                    Long uid = AppUtils.getUid(context);
                    if (uid != null) {
                        debugInfo = "Uid=" + uid;
                    } else {
                        String storedToken = AuthUtils.getAuthToken(context);
                        if (!storedToken.isEmpty()) {
                            debugInfo = "Token=" + storedToken;
                        }
                    }
                    AppUtils.sendFeedback(context, debugInfo, "OutOfMemoryError",
                            bodyContent, true, null);
                } catch (IOException e) {
                    // A failed read also keeps the status and leaves body null.
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    /**
     * Runs on the main thread before the request; with no startListener, no network check is made.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (startListener != null) {
            // If the network is not available, just cancel this task.
            if (context != null && AppUtils.checkNetwork(context)) {
                startListener.onStart();
            } else {
                // cancel(true) makes doInBackground return null and routes completion to
                // onCancelled instead of onPostExecute.
                cancel(true);
                // Setting this after cancel still takes effect in time, because onCancelled is
                // posted to the same main thread and runs only after this method returns.
                callbackEnabled = false;
            }
        }
    }

    /**
     * Called on the main thread in place of onPostExecute after any cancel, including
     * cancelRequest; the listener sees (null, null) unless onPreExecute suppressed the callback.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callbackEnabled && listener != null) {
            listener.onResponse(null, null);
        }
    }

    /**
     * When false, isSessionInvalid never reports a lost session, so 406 replies go to the
     * listener.
     */
    private final boolean handleErrors;

    /**
     * Runs the cancellation on a separate AsyncTask so the call is aborted off the calling thread;
     * the listener later receives (null, null) through onCancelled.
     */
    public final void cancelRequest() {
        CancelTask cancelTask = new CancelTask();
        cancelTask.execute(new HttpRequestTask[]{this});
    }

    /**
     * Uses the thread pool executor where available, so several requests run in parallel instead
     * of one after another on the default serial executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void start(Object params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            execute(params);
        }
    }

    /**
     * PUTs the JPEG to url. Auth headers are always added here, whatever withoutAuth was. Any
     * exception yields null.
     */
    private HttpResponse uploadFile(File file, String gcmToken, String url) {
        HttpResponse response = null;
        Request.Builder requestBuilder = new Request.Builder();
        Response oKHttpResponse;
        try {
            requestBuilder.url(url);
            requestBuilder.addHeader("Content-Type", "image/jpeg");
            requestBuilder.addHeader("User-Agent", "Android/" + AppUtils.getAppVersionName(context));
            if (!gcmToken.isEmpty()) {
                requestBuilder.addHeader("GCM-Token", gcmToken);
            }
            // Uses the same token precedence as doRequest: a non-empty authToken wins over the
            // stored credentials.
            if (authToken != null && !authToken.isEmpty()) {
                requestBuilder.addHeader("Auth-Token", authToken);
            } else {
                AuthUtils.addAuthHeader(requestBuilder, context);
            }
            if (conversationId != null) {
                requestBuilder.addHeader("Conversation-ID", conversationId + "");
            }
            // Content-length is set by hand from the file size in bytes.
            requestBuilder.addHeader("Content-length", file.length() + "");
            requestBuilder.put(RequestBody.create(MediaType.parse("image/jpeg"), file));
            if (client != null) {
                Request request = requestBuilder.build();
                call = client.newCall(request);
                oKHttpResponse = call.execute();
                if (oKHttpResponse != null) {
                    response = new HttpResponse();
                    response.statusCode = oKHttpResponse.code();
                    if (oKHttpResponse.body() != null) {
                        response.body = oKHttpResponse.body().string();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Turns a reply into JSON, except for a 426 reply, which yields null and may show the upgrade
     * dialog. Also returns null for a null response, a null body or a body that is not a JSON
     * object. Status codes other than 426 are not checked: a 500 reply with body {"result":false}
     * still returns that object.
     */
    public static JSONObject parseResponse(Context context,
                                           HttpResponse response, boolean showDialog) {
        JSONObject responseJson = null;
        if (response != null) {
            switch (response.statusCode) {
            case 426:
                // The dialog appears only when showDialog is true, only for an Activity context
                // and only for the first 426 reply.
                if (showDialog && context != null && context instanceof Activity &&
                        !updateDialogShown) {
                    updateDialogShown = true;
                    final String message = context.getString(R.string.update_message);
                    final String title = context.getString(R.string.update);
                    final String updateButtonText = context.getString(R.string.update);
                    final View.OnClickListener updateButtonListener = new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            AppUtils.openMarketPage(context);
                        }
                    };

                    android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage(message);
                    // Not cancelable, so pressing back or tapping outside does not close the
                    // dialog.
                    dialogBuilder.setCancelable(false);
                    if (updateButtonText != null) {
                        // The button gets no click listener here; updateButtonListener, which
                        // opens the market page, is handed to OnShowDialogListener instead.
                        dialogBuilder.setNeutralButton(updateButtonText, null);
                    }
                    final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
                    dialog.setOnShowListener(new OnShowDialogListener(
                            updateButtonText, dialog, updateButtonListener, context));
                    dialog.show();
                }
                break;

            default:
                try {
                    responseJson = new JSONObject(response.body);
                } catch (JSONException | NullPointerException e) {
                    AppUtils.noOp();
                }
            }
        }
        return responseJson;
    }

    /**
     * Posts an RPC asynchronously to baseUrl with only a User-Agent header, without auth or GCM
     * token; the callback runs on an OkHttp thread, not the main thread.
     */
    public static void postJson(Context context, RpcRequest rpcRequest, Callback callback) {
        Request request = new Request.Builder()
                .url(baseUrl)
                .post(RequestBody.create(jsonMediaType, rpcRequest.getJsonString()))
                .addHeader("User-Agent", "Android/" + AppUtils.getAppVersionName(context))
                .build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Same as postJson, but it also adds the stored auth token and, when one exists, a GCM-Token
     * header; it never falls back to AuthUtils.addAuthHeader.
     */
    public static void postJsonWithAuth(Context context, RpcRequest rpcRequest, Callback callback) {
        Request.Builder builder = new Request.Builder()
                .url(baseUrl)
                .post(RequestBody.create(jsonMediaType, rpcRequest.getJsonString()))
                .addHeader("User-Agent", "Android/" + AppUtils.getAppVersionName(context));
        builder.addHeader("Auth-Token", AuthUtils.getAuthToken(context));

        String gcmToken = GcmUtils.getToken(context);
        if (!gcmToken.isEmpty()) {
            builder.addHeader("GCM-Token", gcmToken);
        }

        Request request = builder.build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * True only when session-error handling is on and a 406 reply carries result false with
     * message.code 404 or 1001. For example, a 406 reply with
     * {"result":false,"message":{"code":1001}} gives true. A missing result reads as false and so
     * qualifies, while a missing code reads as 0 and does not.
     */
    public static boolean isSessionInvalid(HttpResponse response, JSONObject responseJson,
                                           boolean handleErrors) {
        if (handleErrors && response != null && response.statusCode == 406 && responseJson != null &&
                !responseJson.optBoolean("result")) {
            JSONObject errorJson = responseJson.optJSONObject("message");
            if (errorJson != null) {
                int code = errorJson.optInt("code");
                return code == 404 || code == 1001;
            }
        }

        return false;
    }

    /**
     * Builds a multipart form from the entry's key, policy, signature and uid, plus a fixed
     * public-read acl and content type. It POSTs the form to a fixed upload endpoint rather than
     * to url, with none of the app headers. Any exception, including one caused by cancellation,
     * gives null.
     */
    private HttpResponse uploadAudio(AudioFileEntry audio) {
        HttpResponse response = null;
        Response oKHttpResponse;
        try {
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("key", audio.key)
                    .addFormDataPart("Policy", audio.policy)
                    .addFormDataPart("Signature", audio.signature)
                    .addFormDataPart("acl", "public-read")
                    .addFormDataPart("Content-Type", AudioUtils.mimeType)
                    .addFormDataPart("x-amz-meta-uid", audio.uid)
                    .addFormDataPart("AWSAccessKeyId", "YOUR_AWS_ACCESS_KEY_ID")
                    .addFormDataPart("file", null, RequestBody.create(MediaType.parse(AudioUtils.mimeType), audio.file))
                    .build();

            Request request = new Request.Builder()
                    .url("https://uploads.example/")
                    .post(requestBody)
                    .build();

            // Stored so that cancelRequest can abort the upload.
            call = client.newCall(request);
            oKHttpResponse = call.execute();
            if (oKHttpResponse != null) {
                response = new HttpResponse();
                response.statusCode = oKHttpResponse.code();
                if (oKHttpResponse.body() != null) {
                    response.body = oKHttpResponse.body().string();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds the same form as uploadAudio, but with a fixed video/mp4 type for both the form field
     * and the file part.
     */
    private HttpResponse uploadVideo(VideoUploadParams params) {
        HttpResponse response = null;
        Response oKHttpResponse;
        try {
            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("key", params.key)
                    .addFormDataPart("Policy", params.policy)
                    .addFormDataPart("Signature", params.signature)
                    .addFormDataPart("acl", "public-read")
                    .addFormDataPart("Content-Type", "video/mp4")
                    .addFormDataPart("x-amz-meta-uid", params.uid)
                    .addFormDataPart("AWSAccessKeyId", "YOUR_AWS_ACCESS_KEY_ID")
                    .addFormDataPart("file", null, RequestBody.create(MediaType.parse("video/mp4"), params.file))
                    .build();

            Request request = new Request.Builder()
                    .url("https://uploads.example/")
                    .post(requestBody)
                    .build();

            call = client.newCall(request);
            oKHttpResponse = call.execute();
            if (oKHttpResponse != null) {
                response = new HttpResponse();
                response.statusCode = oKHttpResponse.code();
                if (oKHttpResponse.body() != null) {
                    response.body = oKHttpResponse.body().string();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
