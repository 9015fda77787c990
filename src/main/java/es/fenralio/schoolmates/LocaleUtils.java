/*
 * Switches the app's locale and reports which one is active. setLocale updates the base context's
 * resource configuration, saves the language code under KEY_LOCALIZATION and records the locale in
 * the static currentLocale, which isChinese and getLocalizedName then read.
 */
package es.fenralio.schoolmates;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import es.fenralio.schoolmates.main.profile.School;

import java.util.Locale;

public final class LocaleUtils {

    /**
     * Pairs with locales by index: English with Locale.ENGLISH and 中文 with Locale.CHINESE.
     */
    public static final String[] languageNames = {
            "English",
            "中文"
    };
    public static final Locale[] locales = {
            Locale.ENGLISH,
            Locale.CHINESE
    };
    public static Locale currentLocale;

    public static void setLocale(final Activity context, final Locale locale) {

        Configuration conf = context.getBaseContext().getResources().getConfiguration();
        conf.locale = locale;

        context.getBaseContext().getResources()
                .updateConfiguration(conf,
                        context.getBaseContext().getResources().getDisplayMetrics());

        final SharedPreferences.Editor prefs = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        prefs.putString("KEY_LOCALIZATION", locale.getLanguage());
        prefs.commit();

        currentLocale = locale;
    }

    public static String getLocalizedName(final School school) {
        if (isChinese()) {
            return school.chinese_name;
        }
        return school.english_name;
    }

    public static boolean isChinese() {
        // Until setLocale has run, currentLocale is null and this returns true, so Chinese school
        // names are chosen by default.
        return currentLocale == null || currentLocale.getLanguage().contains("zh");
    }
}
