package es.fenralio.schoolmates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import de.greenrobot.event.EventBus;

import es.fenralio.R;
import es.fenralio.gcm.UnRegistrationIntentService;
import es.fenralio.schoolmates.base.DialogHost;
import es.fenralio.schoolmates.main.listener.IdListener;
import es.fenralio.schoolmates.main.post.TextParseResult;
import es.fenralio.schoolmates.main.profile.PagingCallback;
import es.fenralio.schoolmates.main.profile.School;
import es.fenralio.schoolmates.main.profile.UserInfo;
import es.fenralio.schoolmates.model2.Vacant;
import es.fenralio.schoolmates.network.HttpRequestTask;
import es.fenralio.schoolmates.network.HttpResponse;
import es.fenralio.schoolmates.network.RequestStartListener;
import es.fenralio.schoolmates.network.ResponseListener;
import es.fenralio.schoolmates.network.RpcRequest;
import es.fenralio.schoolmates.start.LoginActivity;
import es.fenralio.schoolmates.utils.TextLinkifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * App-wide helpers: toasts, network state, keyboard, the stored uid, first-use flag, logout,
 * server error messages, option lists and small view helpers.
 */
public final class AppUtils {

    private static final String TAG = "AppUtils";
    private static final String KEY_UID = "uid";
    private static final String KEY_FIRST_USE = "KEY_FIRST_USE";
    private static final String KEY_SCHOOL_LIST_UPDATE_TIME = "KEY_SCHOOL_LIST_UPDATE_TIME";
    /** The school list is fetched again once a day. */
    private static final long SCHOOL_LIST_MAX_AGE = 24L * 60 * 60 * 1000;

    /**
     * Set while a logout is under way, so several failing requests open the login screen once.
     * LoginActivity clears it.
     */
    public static boolean loggingOut = false;

    /** Loading: the progress shows over the overlay. Retry: the retry button shows. Hidden: all gone. */
    public enum VisibilityState {SHOW_ALL, HIDE_ALL, SHOW_PARTIAL}

    // ---- toasts

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastText(Context context, String text) {
        if (context != null && text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** Same as showToastText. */
    public static void showToast(Context context, String text) {
        showToastText(context, text);
    }

    /** Same as showToastText. */
    public static void showMessage(Context context, String text) {
        showToastText(context, text);
    }

    /** Shows the error text a parsed failed reply carried; nothing when it carried none. */
    public static void showApiError(Context context, es.fenralio.schoolmates.network.ApiError error) {
        if (error != null && error.message != null && !error.message.isEmpty()) {
            showToastText(context, error.message);
        }
    }

    /**
     * Notes that no more attachments fit: up to maxLimit images, or one audio or video. kind 0
     * is the image-only picker (reports).
     */
    public static void showUploadNote(Context context, int maxLimit, int kind) {
        if (context != null) {
            showToastText(context, context.getString(kind == 0 ? R.string.upload_note_images
                    : R.string.upload_note_attachments, maxLimit));
        }
    }

    /** Shows that the user may not see this content, in place of the retry button. */
    public static void showNoRightMessage(Context context, View retryButton) {
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        showToast(context, R.string.no_right_to_view);
    }

    // ---- logging

    public static void noOp() {
    }

    public static void logError() {
        Log.w(TAG, "error", new Throwable());
    }

    /** Same as logError. */
    public static void reportError() {
        logError();
    }

    /** Logs the report and sends it to the server as a silent feedback. */
    public static void reportError(Context context, String report) {
        Log.w(TAG, report);
        sendFeedback(context, "UNKNOWN", "ErrorReport", report, true, null);
    }

    public static void logActivityName(Object screen) {
        Log.d(TAG, "screen: " + (screen != null ? screen.getClass().getSimpleName() : "null"));
    }

    public static void logActivityName() {
        Log.d(TAG, "screen: unknown");
    }

    // ---- network

    /**
     * True when a network is connected. When it is not and showToast is set, the no-network
     * toast is shown.
     */
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        if (!connected && showToast) {
            showToast(context, R.string.error_no_network);
        }
        return connected;
    }

    /** Toasts when offline. */
    public static boolean checkNetwork(Context context) {
        return isNetworkConnected(context, true);
    }

    /**
     * For a failed reply ({"result":false,"message":...}) shows the server's error text and
     * returns it. Returns null, showing nothing, when the reply carries no error.
     */
    public static String handleErrorMessage(Context context, JSONObject json) {
        if (json == null || json.optBoolean("result")) {
            return null;
        }
        String text = null;
        Object message = json.opt("message");
        if (message instanceof JSONObject) {
            JSONObject error = (JSONObject) message;
            text = error.optString("message", "");
            if (text.isEmpty() && error.has("code") && context != null) {
                text = context.getString(R.string.error_server_code, error.optInt("code"));
            }
        } else if (message instanceof String) {
            text = (String) message;
        }
        if (text == null || text.isEmpty()) {
            return null;
        }
        showToastText(context, text);
        return text;
    }

    /**
     * Handles a 406 error reply through handleErrorMessage. Returns the message shown, or null
     * when the response was not such an error (the caller then shows its own toast).
     */
    public static String handleErrorResponse(Context context, HttpResponse response, JSONObject json) {
        if (response != null && response.statusCode == 406 && json != null) {
            return handleErrorMessage(context, json);
        }
        return null;
    }

    /** The message.code of a failed reply, or null. */
    public static Integer getErrorCode(Context context, HttpResponse response, JSONObject json) {
        if (response != null && json != null && !json.optBoolean("result")) {
            JSONObject error = json.optJSONObject("message");
            if (error != null && error.has("code")) {
                return error.optInt("code");
            }
        }
        return null;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Sends feedback (RPC send_feedback). silent is for automatic reports: no progress and no
     * toast. Otherwise host shows progress and the outcome is toasted.
     */
    public static void sendFeedback(final Context context, String name, String email, String content,
                                    final boolean silent, final DialogHost host) {
        if (context == null) {
            return;
        }
        HttpRequestTask task = new HttpRequestTask(context, false, silent ? null : new RequestStartListener() {
            @Override
            public void onStart() {
                if (host != null) {
                    host.showProgress(context.getString(R.string.feedback_progress_message) + "...", false);
                }
            }
        });
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                if (silent) {
                    return;
                }
                if (host != null) {
                    host.hideProgress();
                }
                if (response != null && json != null && json.optBoolean("result")) {
                    showToast(context, R.string.feedback_sent);
                    if (host != null) {
                        host.dismissDialog();
                    }
                } else {
                    showToast(context, R.string.feedback_failed);
                }
            }
        };
        task.start(new RpcRequest("send_feedback").addToArgs(name).addToArgs(email)
                .addToArgs(content).addToArgs("Android/" + getAppVersionName(context)));
    }

    /**
     * Fetches the user (get_user_info [uid]) into the cache: onSelect when it starts, onAdd when
     * saved, onRemove on failure.
     */
    public static void updateUserInfo(Context context, final long uid, final IdListener listener) {
        if (listener != null) {
            listener.onSelect(uid);
        }
        HttpRequestTask task = new HttpRequestTask(context, false, null);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                JSONObject body = json != null && json.optBoolean("result") ? json.optJSONObject("body") : null;
                UserInfo userInfo = body != null ? UserInfo.fromJson(body) : null;
                if (userInfo != null) {
                    FeedMessageCache.saveUser(userInfo);
                    if (listener != null) {
                        listener.onAdd(uid);
                    }
                } else if (listener != null) {
                    listener.onRemove(uid);
                }
            }
        };
        task.start(new RpcRequest("get_user_info").addToArgs(uid));
    }

    public static void followSchool(Activity activity, long schoolId, PagingCallback callback,
                                    RequestStartListener startListener) {
        changeSchoolFollow(activity, "follow_schools", schoolId, callback, startListener);
    }

    public static void unfollowSchool(Activity activity, long schoolId, PagingCallback callback,
                                      RequestStartListener startListener) {
        changeSchoolFollow(activity, "unfollow_schools", schoolId, callback, startListener);
    }

    /** Success calls onSuccess, failure onFailure. */
    private static void changeSchoolFollow(Activity activity, String function, long schoolId,
                                           final PagingCallback callback, RequestStartListener startListener) {
        HttpRequestTask task = new HttpRequestTask(activity, false, startListener);
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(HttpResponse response, JSONObject json) {
                if (callback != null) {
                    if (response != null && json != null && json.optBoolean("result")) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        };
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(schoolId);
        task.start(new RpcRequest(function).addToArgs(ids));
    }

    // ---- account

    /** The uid of the logged-in user, or null. */
    public static Long getUid(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(KEY_UID) ? prefs.getLong(KEY_UID, 0L) : null;
    }

    public static void saveUid(Context context, Long uid) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (uid != null) {
            editor.putLong(KEY_UID, uid);
        } else {
            editor.remove(KEY_UID);
        }
        editor.commit();
    }

    /** True with a valid stored token. Otherwise, when toLogin is set, logs out. */
    public static boolean isLoggedIn(Context context, boolean toLogin) {
        boolean loggedIn = AuthUtils.hasValidToken(context);
        if (!loggedIn && toLogin) {
            logout(context, true);
        }
        return loggedIn;
    }

    public static boolean isFacebookLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("fb_login", false);
    }

    /** Whether the login kind was stored at all (older logins did not store it). */
    public static boolean hasFacebookLoginKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains("fb_login");
    }

    public static boolean isFirstUse(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIRST_USE, true);
    }

    public static void markFirstUseDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_FIRST_USE, false).commit();
    }

    /**
     * Clears the stored login, unregisters push, closes every screen (Vacant) and opens the
     * login screen. expired tells the user the session ended.
     */
    public static void logout(Context context, boolean expired) {
        if (context == null || loggingOut) {
            return;
        }
        loggingOut = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("token").remove("email").remove("fb_login").remove(KEY_UID).commit();
        try {
            LoginManager.getInstance().logOut();
        } catch (RuntimeException e) {
            noOp();
        }
        context.startService(new Intent(context, UnRegistrationIntentService.class));
        EventBus.getDefault().post(new Vacant());
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (expired) {
            showToast(context, R.string.session_expired);
        }
    }

    public static boolean shouldRefreshSchools(Context context) {
        long last = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_SCHOOL_LIST_UPDATE_TIME, 0L);
        return System.currentTimeMillis() - last > SCHOOL_LIST_MAX_AGE;
    }

    public static void saveSchoolListUpdateTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_SCHOOL_LIST_UPDATE_TIME, System.currentTimeMillis()).commit();
    }

    public static void openMarketPage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    // ---- option lists (indices and bits are what the server stores)

    public static String[] getSubjectNames(Context context) {
        return context.getResources().getStringArray(R.array.subject_names);
    }

    public static String[] getSexOptions(Context context) {
        return context.getResources().getStringArray(R.array.sex_orientation_options);
    }

    public static String[] getRelationshipOptions(Context context) {
        return context.getResources().getStringArray(R.array.relationship_options);
    }

    public static String[] getBloodTypes(Context context) {
        return context.getResources().getStringArray(R.array.blood_types);
    }

    // ---- text

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** 999 stays "999", 1234 gives "1.2k", 2500000 gives "2.5M"; null counts as 0. */
    public static String formatCount(Long count) {
        long n = count != null ? count : 0L;
        if (n < 1000) {
            return String.valueOf(n);
        } else if (n < 1000000) {
            return String.format(Locale.US, "%.1fk", n / 1000.0);
        }
        return String.format(Locale.US, "%.1fM", n / 1000000.0);
    }

    /** A unique file name from the current time. */
    public static String formatTimestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** Links the URLs in the view's text and returns what was found. */
    public static TextParseResult linkifyAndTrack(Context context, TextView textView) {
        return TextLinkifier.setLinkedText(context, textView, textView.getText().toString());
    }

    /** Same as linkifyAndTrack. */
    public static void linkifyWithSpans(Context context, TextView textView) {
        linkifyAndTrack(context, textView);
    }

    public static void copyToClipboard(Context context, String text) {
        copyToClipboardWithToast(context, text, false);
    }

    public static void copyToClipboardWithToast(Context context, String text, boolean showToast) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text != null ? text : ""));
            if (showToast) {
                showToast(context, R.string.copied_to_clipboard);
            }
        }
    }

    /** Sorts in School's own order and returns the same list. */
    public static List<School> sortSchools(List<School> schools) {
        if (schools != null) {
            Collections.sort(schools);
        }
        return schools;
    }

    // ---- views and screen

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static boolean isGroupVisible(ViewGroup group) {
        return isViewVisible(group);
    }

    /** Empties the group and hides it. */
    public static void hideAndClearViews(ViewGroup group) {
        if (group != null) {
            group.removeAllViews();
            group.setVisibility(View.GONE);
        }
    }

    /** The view with the given id next to view (in its parent), or null; -1 means none. */
    public static View findSiblingView(View view, int id) {
        ViewParent parent = view.getParent();
        if (id == -1 || !(parent instanceof View)) {
            return null;
        }
        return ((View) parent).findViewById(id);
    }

    /**
     * SHOW_ALL shows the layout with overlay and progress (loading), SHOW_PARTIAL the layout with
     * overlay and the retry button, HIDE_ALL hides the layout.
     */
    public static void applyVisibilityState(View layout, View overlay, View progress, View retry,
                                            VisibilityState state) {
        boolean shown = state != VisibilityState.HIDE_ALL;
        setVisible(layout, shown);
        setVisible(overlay, shown);
        setVisible(progress, state == VisibilityState.SHOW_ALL);
        setVisible(retry, state == VisibilityState.SHOW_PARTIAL);
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (activity == null) {
            return;
        }
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Takes audio focus for playback, or gives it back. */
    public static void setAudioActive(Context context, boolean active) {
        AudioManager am = context != null ? (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) : null;
        if (am == null) {
            return;
        }
        if (active) {
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            am.abandonAudioFocus(null);
        }
    }

    /** False once the screen behind context is closing, so no playback starts for it. */
    public static boolean shouldAllowAction(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isFinishing());
    }

    /** Closes the adapter's cursor. */
    public static void clearCursorAdapter(CursorAdapter adapter) {
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    /** Same as clearCursorAdapter. */
    public static void closeAdapter(CursorAdapter adapter) {
        clearCursorAdapter(adapter);
    }
}
