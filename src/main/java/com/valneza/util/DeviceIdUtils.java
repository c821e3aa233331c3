package com.valneza.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id for this install's device, sent at sign-up.
 */
public final class DeviceIdUtils {

    /** The ANDROID_ID that many devices of one old model share. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";
    private static final String PREFS = "device_id";
    private static final String KEY = "id";

    private DeviceIdUtils() {
    }

    /**
     * ANDROID_ID when the device has a usable one; otherwise a random UUID made once and kept.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId) && !SHARED_ANDROID_ID.equals(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
