package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, the crash reporting kit, which no registry here serves. It keeps the
 * members the app calls and writes what it is given to the Android log instead of a server.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void setUserName(String name) {
        Log.i(TAG, "user name: " + name);
    }

    public static void setUserEmail(String email) {
        Log.i(TAG, "user email: " + email);
    }
}
