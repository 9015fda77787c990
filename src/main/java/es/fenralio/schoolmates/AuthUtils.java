/*
 * Reads the auth token stored under "token" in default shared preferences and sends it as the
 * Auth-Token header on requests.
 */
package es.fenralio.schoolmates;

import android.content.Context;
import android.preference.PreferenceManager;

import com.squareup.okhttp.Request;

public final class AuthUtils {

    public static String getAuthToken(final Context context) {
        if (context == null) {
            return "";
        }
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("token", "");
    }

    public static boolean hasValidToken(final Context context) {
        // Only the length is checked: exactly 32 characters passes, so the empty string returned
        // for a null context or a missing entry fails.
        return getAuthToken(context).length() == 32;
    }

    public static void addAuthHeader(final Request.Builder request, final Context context) {
        request.addHeader("Auth-Token", getAuthToken(context));
    }
}
