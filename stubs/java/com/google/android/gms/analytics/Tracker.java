/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Play services (not available
 * here). Hits are dropped: nothing is recorded or sent.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker(String trackingId) {
    }

    public void setSampleRate(double sampleRate) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void send(Map<String, String> params) {
    }
}
