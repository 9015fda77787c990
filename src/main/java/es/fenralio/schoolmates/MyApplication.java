package es.fenralio.schoolmates;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.a.a.c.c;
import com.a.a.c.d$1;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.d;

import es.fenralio.R;
import es.fenralio.schoolmates.main.SettingActivity;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Startup runs in order: time zones, locale, temp cleanup, analytics, image loader, Facebook, then
 * the school database.
 */
public class MyApplication extends Application {

    public static Long lastSyncTime = null;
    /**
     * Stays GMT until applyTimeZoneShift runs. DateFormats reads this value whenever its zones are
     * applied.
     */
    public static TimeZone shiftedTimeZone = TimeZone.getTimeZone("GMT");
    public static d analyticsTracker = null;

    /**
     * An empty KEY_LOCALIZATION keeps the system locale. The configuration is only updated when
     * the saved language differs. LocaleUtils.currentLocale is set in every case.
     */
    private void applyLocale() {
        long startTime = System.currentTimeMillis();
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
        new StringBuilder("elapsed: ").append(System.currentTimeMillis() - startTime);
    }

    /**
     * The result is the device's raw offset minus that of GMT+8. For a device at GMT+1: 3,600,000
     * − 28,800,000 = −25,200,000 ms, which is GMT−7. Raw offsets ignore daylight saving.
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

        // Reapplies the saved language after every configuration change.
        applyLocale();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must run before DateFormats.applyTimeZones, which copies shiftedTimeZone into the
        // shared formats.
        applyTimeZoneShift();
        DateFormats.applyTimeZones();
        applyLocale();

        try {
            // Any failure here is ignored so startup continues. Only direct children are deleted,
            // and File.delete does not remove a folder that still has files.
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

        // Any exception here is reported through feedback and startup goes on. In that case
        // analyticsTracker may stay null.
        try {
            com.google.android.gms.analytics.a_2 analytics = com.google.android.gms.analytics.a_2.a(this);
            analytics.f.c().b();
            // Replace with the tracking ID for your project.
            analyticsTracker = analytics.a("UA-XXXXXXXX-X");
            // Set the sampling rate for tracked users.
            analyticsTracker.a("&sf", Double.toString(100));
            analyticsTracker.a = true;
            // Enable automatic activity tracking
            d.a_2 activityTracking = analyticsTracker.d;
            activityTracking.a = true;
            if (activityTracking.b < 0L && !activityTracking.a) {
                com.google.android.gms.analytics.a_2 analyticsInstance = activityTracking.f_3.d();
                d.a_2 registeredTracking = analyticsTracker.d;
                analyticsInstance.b.remove(registeredTracking);
            } else {
                com.google.android.gms.analytics.a_2 analyticsInstance = activityTracking.f_3.d();
                d.a_2 registeredTracking = analyticsTracker.d;
                analyticsInstance.b.add(registeredTracking);
                Context appContext = analyticsInstance.f.a;
                if (appContext instanceof Application) {
                    Application application = (Application) appContext;
                    if (Build.VERSION.SDK_INT >= 14 && !analyticsInstance.c) {
                        application.registerActivityLifecycleCallbacks(analyticsInstance.new b_2());
                        analyticsInstance.c = true;
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.sendFeedback(this, "UNKNOWN", "GoogleAnalytics", "VERSION_NAME: 1.6.5, ERROR_MESSAGE: " + ex.getMessage(), true, null);
        }

        // Image loader configuration: thread pool, memory cache and disk cache
        com.a.a.b.e_2.a_2 builder = new com.a.a.b.e_2.a_2(getApplicationContext());
        if (builder.c != null || builder.d != null) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        // These values must be set before the executors below are built from them.
        builder.g_3 = 3;
        if (builder.c != null || builder.d != null) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.h = 4;
        int processingOrder = com.a.a.b.a.g.b;
        if (builder.c != null || builder.d != null) {
            c.c("threadPoolSize(), threadPriority() and tasksProcessingOrder() calls can overlap taskExecutor() and taskExecutorForCachedImages() calls.");
        }
        builder.j = processingOrder;
        builder.i = true;
        if (builder.n != null) {
            c.c("memoryCache() and memoryCacheSize() calls overlap each other");
        }
        // 4 * 1024 * 1024 = 4 MiB.
        builder.k = 4194304;
        if (builder.o != null) {
            c.c("diskCache(), diskCacheSize() and diskCacheFileCount calls overlap each other");
        }
        // 512 * 1024 * 1024 = 512 MiB.
        builder.l = 536870912L;
        com.a.a.a.a.b.b_2 fileNameGenerator = new com.a.a.a.a.b.b_2();
        if (builder.o != null) {
            c.c("diskCache() and diskCacheFileNameGenerator() calls overlap each other");
        }
        builder.p = fileNameGenerator;
        builder.q = new com.a.a.b.d.a_2(getApplicationContext());
        if (builder.c == null) {
            builder.c = com.a.a.b.a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.e = true;
        }
        if (builder.d == null) {
            builder.d = com.a.a.b.a_2.a(builder.g_3, builder.h, builder.j);
        } else {
            builder.f = true;
        }
        if (builder.o == null) {
            if (builder.p == null) {
                builder.p = new com.a.a.a.a.b.b_2();
            }
            builder.o = com.a.a.b.a_2.a(builder.b, builder.p, builder.l, builder.m);
        }
        if (builder.n == null) {
            int memoryCacheSize = builder.k;
            // A size of 0 would mean one eighth of the heap, so a 256 MiB maximum gives 32 MiB.
            // Here the 4 MiB set above is used.
            int cacheSize = memoryCacheSize == 0 ? (int) (Runtime.getRuntime().maxMemory() / 8L) : memoryCacheSize;
            builder.n = new com.a.a.a.b.a.b_2(cacheSize);
        }
        if (builder.i) {
            builder.n = new com.a.a.a.b.a.a_2(builder.n, new d$1());
        }
        if (builder.q == null) {
            Context builderContext = builder.b;
            builder.q = new com.a.a.b.d.a_2(builderContext);
        }
        if (builder.r == null) {
            boolean writeLogs = builder.t;
            builder.r = new com.a.a.b.b.a_2(writeLogs);
        }
        if (builder.s == null) {
            builder.s = new com.a.a.b.c_2.a_2().a();
        }
        final com.a.a.b.e_2 config = new com.a.a.b.e_2(builder, (byte) 0);
        // The finished configuration is handed over once, after every default above has been
        // filled in.
        com.a.a.b.d_2.a().a(config);

        try {
            // A runtime failure only shows a toast, and startup continues.
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (RuntimeException ex) {
            AppUtils.showToastText(this, getString(R.string.error_fb_init));
        }

        // The database must be open before counting. Ten rows or fewer, including none, trigger an
        // import from assets.
        FeedMessageCache.initDatabase(this);
        final long count = FeedMessageCache.countSchoolDBData();
        if (count <= 10) {
            FeedMessageCache.importSchoolsFromAssets(this);
        }

        SettingActivity.refreshLinkPreviewSetting(this);

        new StringBuilder("API_VERSION: ").append(AppUtils.getAppVersionName(this));
        new StringBuilder("packageName: ").append(getPackageName());
        new StringBuilder("density: ").append(getResources().getDisplayMetrics().density);
    }

    /**
     * Does nothing while analyticsTracker is null.
     */
    public static void sendAnalyticsHit(Map<String, String> msg) {
        if (analyticsTracker != null) {
            analyticsTracker.a(msg);
        }
    }
}
