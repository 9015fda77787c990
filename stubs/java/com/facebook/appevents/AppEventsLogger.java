/*
 * Stand-in for com.facebook.appevents.AppEventsLogger of the Facebook SDK (not available here).
 * App events are not sent anywhere: these calls record nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
