// Stand-in for Crashlytics (crash-reporting service, not served): plain, writes to the local log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? "Crashlytics" : tag, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
