// Stand-in for the Tnk ad SDK (ad service, not served): plain, it only keeps the user name it is given.
package com.tnkfactory.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class TnkSession {
    private static String userName;

    public static void setUserName(Context context, String name) {
        userName = name;
    }

    /** The offer wall: there are no offers here, so it only notes that it was asked for. */
    public static void showAdList(Activity activity, String title) {
        Log.d("TnkSession", "offer wall \"" + title + "\" for " + userName);
    }
}
