/*
 * Keeps push-messaging registration state in the default shared preferences and decides when token
 * registration may start. checkPlayServices starts RegistrationIntentService only when the
 * notification check is on, no token is stored and Google Play services reports SUCCESS; for
 * user-resolvable errors it can show a toast instead. saveToken, getToken and hasToken share the
 * "gcm_token" key, where an empty string means no token. unregister deletes the instance ID token
 * under a caller-supplied lock and records the outcome in KEY_UNREGISTER_FAILED, which
 * RegistrationIntentService reads before its next token request.
 */
package es.fenralio.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import es.fenralio.R;
import es.fenralio.schoolmates.AppUtils;

public final class GcmUtils {
    /**
     * An empty stored value counts as no token, and so does a key that was never written, since
     * its default is "". Saving "" therefore clears the token.
     */
    public static boolean hasToken(Context context) {
        String gcmToken = GcmUtils.getToken(context);
        return !gcmToken.isEmpty();
    }

    public static String getToken(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("gcm_token", "");
    }

    public static void checkPlayServices(Activity activity, boolean toast) {
        // An already registered app never queries Play services here again, and a disabled check
        // skips everything, including the toast.
        if (!GcmUtils.isCheckEnabled(activity) || GcmUtils.hasToken(activity)) {
            return;
        }

        boolean needCheck = true;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(activity);
        // Any non-success code clears needCheck, whether or not the user can resolve it, so
        // registration starts only on SUCCESS.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(resultCode)) {
                String msg = null;
                // Resolvable codes other than these four leave msg null, so no toast is shown for
                // them.
                switch (resultCode) {
                    case ConnectionResult.SERVICE_MISSING:
                        msg = activity.getString(R.string.play_service_error_service_missing);
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        msg = activity.getString(R.string.play_service_error_service_update);
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                        msg = activity.getString(R.string.play_service_error_service_disable);
                        break;
                    case ConnectionResult.SERVICE_INVALID:
                        msg = activity.getString(R.string.play_service_error_service_invalid);
                        break;
                }

                // KEY_TOASTED_GCM is set only when a toast was actually shown; passing toast as
                // false leaves it untouched.
                if (msg != null && toast) {
                    AppUtils.showToastText(activity, msg);
                    GcmUtils.markToastShown(activity);
                }
            }

            needCheck = false;
        }

        if (needCheck) {
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
    }


    public static boolean isCheckEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key means the check is enabled.
        return prefs.getBoolean("KEY_NOTIFICATION_CHECK", true);
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("gcm_token", token).commit();
    }

    public static void markToastShown(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("KEY_TOASTED_GCM", true);
        edit.commit();
    }

    public static void setUnregisterFailed(Context context, boolean value) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean("KEY_UNREGISTER_FAILED", value);
        edit.commit();
    }

    public static void unregister(String lock, Context context) {
        try {
            // Callers pass string literals, and equal literals are one interned object, so this
            // deletion and the token request in RegistrationIntentService, both locking on
            // "RegIntentService", never run at the same time.
            synchronized (lock) {
                InstanceID.getInstance(context).deleteToken("YOUR_GCM_SENDER_ID", "GCM");
            }

            // Reached only when deleteToken returned normally. Any exception sets the flag to true
            // instead, so the next registration tries the deletion again.
            GcmUtils.setUnregisterFailed(context, false);
        } catch (Exception e) {
            GcmUtils.setUnregisterFailed(context, true);
        }
    }
}
