// Stand-in for Fabric Crashlytics (com.crashlytics.android.Crashlytics), which is not served here.
// Only the members the app calls: reports go to the Android log instead of a crash server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
