package com.valneza.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.valneza.R;
import com.valneza.ui.main.MainActivity;

/**
 * Screen hand-offs that come out of dialogs: the app's system settings, the first screen after
 * sign-in, and the notice for content this version cannot show.
 */
public final class DialogUtil {

    private DialogUtil() {
    }

    /**
     * The system page of this app, where a permission refused for good can be granted.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /**
     * After sign-in or sign-up: the main screen as the only screen of the task, so back does not
     * return to the sign-in screens.
     */
    public static void startNextScreen(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void showUnsupportedMessageInfo(Context context) {
        DialogUtils.builder(context)
                .setMessage(R.string.unsupported_message_info)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
