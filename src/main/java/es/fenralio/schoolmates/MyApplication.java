/*
 * Performs process-wide setup at startup and holds static state that other code reads. onCreate
 * computes a shifted time zone and pushes it into DateFormats, then applies the stored language
 * and clears the temporary folders. It then starts analytics, the image loader, the Facebook SDK
 * and the feed database, and seeds schools when few are stored. Failures in folder cleanup,
 * analytics and Facebook setup are caught so that later steps still run.
 */
package es.fenralio.schoolmates;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import es.fenralio.R;
import es.fenralio.schoolmates.main.SettingActivity;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class MyApplication extends Application {

    public static Long openConversationId = null;
    /**
     * Starts as GMT and is replaced by applyTimeZoneShift during onCreate.
     */
    public static TimeZone shiftedTimeZone = TimeZone.getTimeZone("GMT");
    /**
     * Stays null if tracker creation fails, and sendAnalyticsHit then drops hits.
     */
    public static Tracker analyticsTracker = null;

    /**
     * An empty KEY_LOCALIZATION preference keeps the current locale, and a language code that
     * differs from the current language replaces it. LocaleUtils.currentLocale is updated in both
     * cases.
     */
    private void applyLocale() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration config = getResources().getConfiguration();
        String localization = sp.getString("KEY_LOCALIZATION", "");
        if (localization.length() > 0) {
            if (!config.locale.getLanguage().equals(localization)) {
                config.locale = new Locale(localization);
                getResources().updateConfiguration(config, getResources().getDisplayMetrics());
            }
        }
        LocaleUtils.currentLocale = config.locale;
    }

    /**
     * Uses raw offsets, so daylight saving is ignored. On a device at UTC+1 the offset is
     * 3,600,000 − 28,800,000 = −25,200,000 ms, which is UTC−7.
     */
    public static void applyTimeZoneShift() {
        final TimeZone zone = TimeZone.getDefault();
        final int offsetForGmt = TimeZone.getTimeZone("GMT+8").getRawOffset();
        final int libraryZoneOffset = zone.getRawOffset();
        shiftedTimeZone = new SimpleTimeZone(libraryZoneOffset - offsetForGmt, "shifted");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the stored language after each configuration change.
        applyLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before DateFormats.applyTimeZones, which binds the formats to whatever
        // shiftedTimeZone holds when it is called.
        applyTimeZoneShift();
        DateFormats.applyTimeZones();
        applyLocale();

        // Any exception during cleanup is swallowed, and leftover files stay in place.
        try {
            final File tempDirectory = new File(FileUtils.getSchoolmatesDir(), "Temp");
            if (!tempDirectory.exists()) {
                tempDirectory.mkdirs();
            }
            if (tempDirectory.exists()) {
                for (File file : tempDirectory.listFiles()) {
                    file.delete();
                }
            }
            FileUtils.clearTempImages(this);
        } catch (Exception ex) {}

        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Replace with the tracking ID for your project.
            analyticsTracker = analytics.newTracker("UA-XXXXXXXX-X");
            // Set the sampling rate for tracked users.
            analyticsTracker.setSampleRate(100);
            analyticsTracker.enableAdvertisingIdCollection(true);
            // Enable automatic activity tracking
            analyticsTracker.enableAutoActivityTracking(true);
        } catch (Exception ex) {
            AppUtils.sendFeedback(this, "UNKNOWN", "GoogleAnalytics", "VERSION_NAME: 1.6.5, ERROR_MESSAGE: " + ex.getMessage(), true, null);
        }

        // Image loader configuration: thread pool, memory cache and disk cache. 4 * 1024 * 1024 =
        // 4 MiB of memory cache, 512 * 1024 * 1024 = 512 MiB of disk cache.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(3)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(4194304)
                .diskCacheSize(536870912)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .build());

        // A RuntimeException from SDK initialization is reported with a toast, and startup
        // continues.
        try {
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (RuntimeException ex) {
            AppUtils.showToastText(this, getString(R.string.error_fb_init));
        }

        FeedMessageCache.initDatabase(this);
        final long count = FeedMessageCache.countSchoolDBData();
        // With 10 or fewer stored schools, for example 0 in a fresh database, schools are imported
        // from assets. With 11 or more, the import is skipped.
        if (count <= 10) {
            FeedMessageCache.importSchoolsFromAssets(this);
        }

        SettingActivity.refreshLinkPreviewSetting(this);

    }

    public static void sendAnalyticsHit(Map<String, String> msg) {
        if (analyticsTracker != null) {
            analyticsTracker.send(msg);
        }
    }
}
