/*
 * Compares the device's SDK level with Marshmallow or with a minimum given by the caller.
 */
package com.valneza.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isMarshmallowOrBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    public static boolean isSdkAtLeast(int targetVersion) {
        return Build.VERSION.SDK_INT >= targetVersion;
    }
}
