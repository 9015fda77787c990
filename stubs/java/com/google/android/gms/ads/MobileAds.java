/*
 * Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (not available
 * here). The stand-in ad network never has an ad to serve (see AdView).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
