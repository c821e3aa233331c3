/*
 * Builds a Timber tree that forwards warnings, errors and asserts to Crashlytics, and attaches the
 * throwable only for errors.
 */
package com.valneza.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import timber.log.Timber;

public class CrashReporting {

    public static Timber.Tree createCrashlyticsTree() {
        return new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {

                // 우선순위 이하의 로그는 무시
                if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                    return;
                }

                // Logs that arrive before Fabric is initialized are dropped, not queued.
                if (Fabric.isInitialized()) {
                    Crashlytics.log(priority, tag, message);
                    // An ASSERT-level call that carries a throwable records only its message.
                    if (t != null && priority == Log.ERROR) {
                        Crashlytics.logException(t);
                    }
                }
            }
        };
    }
}
