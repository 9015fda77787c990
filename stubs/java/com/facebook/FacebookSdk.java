/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook SDK (not available here).
 * sdkInitialize keeps the application context (the token cache lives in its preferences) and
 * follows the activities, so the stand-in login knows which screen registered which callback.
 */
package com.facebook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;

public final class FacebookSdk {
    private static Context applicationContext;
    private static WeakReference<Activity> lastCreatedActivity = new WeakReference<>(null);

    private FacebookSdk() {
    }

    /**
     * The SDK returns at once on any call after the first, but here a different application
     * context sets everything up again and drops the login registrations.
     */
    public static synchronized void sdkInitialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext == applicationContext) {
            return;
        }
        applicationContext = appContext;
        lastCreatedActivity = new WeakReference<>(null);
        com.facebook.login.LoginManager.getInstance().reset();
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    lastCreatedActivity = new WeakReference<>(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** The Base64 SHA-1 of the app's signing certificate (the "key hash"), or null if unknown. */
    public static String getApplicationSignature(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The activity created most recently: the owner of callbacks registered in its onCreate. */
    public static Activity getLastCreatedActivity() {
        return lastCreatedActivity.get();
    }
}
