/*
 * Stores and reads one boolean in default shared preferences under KEY_IS_REVERSE_COMMENT; a null
 * context reads as false and turns a write into a no-op.
 */
package es.fenralio.schoolmates;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Helper class to store and read whether comments are shown in reverse order.
 */
public final class CommentOrderPrefs {

    public static boolean isReverseComment(final Context context) {
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).
                    getBoolean("KEY_IS_REVERSE_COMMENT", false);
        }
        return false;
    }

    public static void setReverseComment(final Context context,
                                         final boolean shouldReverse) {
        if (context != null) {
            final SharedPreferences.Editor prefs = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            prefs.putBoolean("KEY_IS_REVERSE_COMMENT", shouldReverse);
            // commit() blocks until the change is written and returns whether it succeeded; that
            // result is ignored here.
            prefs.commit();
        }
    }
}
