// Stand-in for the Tapjoy SDK (ad service, not served): plain, a connect call succeeds at once.
package com.tapjoy;

import android.content.Context;

public final class Tapjoy {
    private static boolean connected;

    private Tapjoy() {
    }

    public static boolean connect(Context context, String sdkKey) {
        connected = context != null && sdkKey != null;
        return connected;
    }

    public static boolean isConnected() {
        return connected;
    }
}
