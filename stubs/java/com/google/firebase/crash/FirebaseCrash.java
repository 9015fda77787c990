/*
 * Stand-in for com.google.firebase.crash.FirebaseCrash of Firebase Crash Reporting (not
 * available here). Crash reports are not sent anywhere: these calls record nothing.
 */
package com.google.firebase.crash;

public class FirebaseCrash {
    private FirebaseCrash() {
    }

    public static void log(String message) {
    }
}
