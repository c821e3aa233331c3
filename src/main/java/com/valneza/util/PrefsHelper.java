package com.valneza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import timber.log.Timber;

/**
 * Wraps shared preferences. Most values live in the default preferences, but point and cash live
 * in the separate "point_pref" file. Every write uses commit(), which blocks until the value is
 * written and returns whether it succeeded.
 */
public class PrefsHelper {
    private static final String ADDRESS_KEY = "address";
    private static final String CASH_KEY = "cash";
    private static final String NOTIFY_MESSAGE_KEY = "notify.msg";
    private static final String POINT_KEY = "point";
    private static final String LATITUDE_KEY = "location.latitude";
    private static final String LONGITUDE_KEY = "location.longitude";
    private static final String LOCATION_ENABLED_KEY = "location.enabled";

    //Info : setting last login time
    public static void setLastLoginTime(Context context, long time) {
        setLongPreference(context, "last.logined", time);
    }

    //Info : get last login time
    public static long getLastLoginTime(Context context) {
        // -1 means no login time has been stored.
        return getLongPreference(context, "last.logined", -1);
    }

    //Info : setting last message
    public static void setLastMessage(Context context, String message) {
        setStringPreference(context, "last.message", message);
    }

    //Info : get last message
    public static String getLastMessage(Context context) {
        return getStringPreference(context, "last.message", "");
    }

    //Info : get last tab
    public static int getLastTab(Context context) {
        return getIntPreference(context, "last.tab", 0);
    }

    //Info : setting last tab
    public static void setLastTab(Context context, int tab) {
        setIntPreference(context, "last.tab", tab);
    }

    //Info : get Gender
    public static int getGender(Context context) {
        // -1 means no gender has been stored; the same default marks an unset continent and
        // ranking type.
        return getIntPreference(context, "gender", -1);
    }

    //Info : setting Gender
    public static void setGender(Context context, int gender) {
        setIntPreference(context, "gender", gender);
    }

    //Info : setting Continent
    public static void setContinent(Context context, int continent) {
        setIntPreference(context, "continent", continent);
    }

    //Info : get Continent
    public static int getContinent(Context context) {
        return getIntPreference(context, "continent", -1);
    }

    //Info : setting Ranking
    public static void setRankingType(Context context, int rank) {
        setIntPreference(context, "ranking_type", rank);
    }

    //Info : get Ranking
    public static int getRankingType(Context context) {
        return getIntPreference(context, "ranking_type", -1);
    }

    //Info : setting Ranking Period
    public static void setRankingPeriod(Context context, int period) {
        setIntPreference(context, "ranking_period", period);
    }

    //Info : get Ranking Period
    public static int getRankingPeriod(Context context) {
        return getIntPreference(context, "ranking_period", 0);
    }

    //Info : setting Sort order
    public static void setSortOrder(Context context, int order) {
        setIntPreference(context, "sort", order);
    }

    //Info : get Sort order
    public static int getSortOrder(Context context) {
        // Defaults to 3 when unset.
        return getIntPreference(context, "sort", 3);
    }

    //Info : setting Chat Mode
    public static void setChatMode(Context context, int mode) {
        setIntPreference(context, "chat", mode);
    }

    //Info : get Chat Mode
    public static int getChatMode(Context context) {
        return getIntPreference(context, "chat", 0);
    }

    //Info : set Token Sent To Server
    public static void setTokenSentToServer(Context context, boolean enabled) {
        setBooleanPreference(context, "gcm.sendTokenToServer", enabled);
    }

    //Info : get Token Sent To Server
    public static boolean isTokenSentToServer(Context context) {
        return getBooleanPreference(context, "gcm.sendTokenToServer", false);
    }

    //Info : get GCM Token
    public static String getGcmToken(Context context) {
        // Null when no token has been stored.
        return getStringPreference(context, "gcm.token", null);
    }

    //Info : setting GCM Token (the token last sent to the server)
    public static void setGcmToken(Context context, String token) {
        setStringPreference(context, "gcm.token", token);
    }

    //Info : setting Match Region
    public static void setMatchRegion(Context context, String region) {
        setStringPreference(context, "match.region", region);
    }

    //Info : get Match Region
    public static String getMatchRegion(Context context) {
        return getStringPreference(context, "match.region", "ALL");
    }

    //Info : setting Ignore Version
    public static void ignoreUpdateVersion(Context context) {
        // Always stores the fixed value 174020. isVersionIgnored compares against the same
        // constant, so change both together.
        int ignoredVersion = 174020;
        setIntPreference(context, "ignored.version", ignoredVersion);
    }

    //Info : get Version Ignored
    public static boolean isVersionIgnored(Context context) {
        final int ignoredVersion = 174020;
        // True once the stored value is at least 174020; the -1 default means nothing is ignored.
        return ignoredVersion <= getIntPreference(context, "ignored.version", -1);
    }

    //Info : get Is Location Enabled
    public static boolean isLocationEnabled(Context context) {
        return getBooleanPreference(context, LOCATION_ENABLED_KEY, false);
    }

    //Info : set Location Enabled
    public static void setLocationEnabled(Context context, boolean enabled) {
        setBooleanPreference(context, LOCATION_ENABLED_KEY, enabled);
    }

    //Info : get Saved Location
    public static Location getSavedLocation(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Coordinates are stored as floats, which keep about 7 significant digits, so a
            // latitude near 37 reads back with roughly five reliable decimals.
            double latitude = preferences.getFloat(LATITUDE_KEY, (float) 0);
            double longitude = preferences.getFloat(LONGITUDE_KEY, (float) 0);
            // A pair of zeros is treated as no saved location, so a real fix at exactly 0, 0 also
            // reads as null.
            if (latitude == 0.0 && longitude == 0.0) {
                return null;
            }
            // The provider name is left empty.
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            return location;
        } catch (Exception e) {
            // A key holding a non-float value makes getFloat throw; that case also returns null.
            return null;
        }
    }

    //Info : save Location
    public static void saveLocation(Context context, Location location) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // location must not be null. Both coordinates are narrowed to float here, losing the
        // precision noted in getSavedLocation.
        preferences.edit()
                .putFloat(LATITUDE_KEY, (float) location.getLatitude())
                .putFloat(LONGITUDE_KEY, (float) location.getLongitude())
                .commit();
    }

    //Info : get address
    public static String getAddress(Context context) {
        return getStringPreference(context, ADDRESS_KEY, null);
    }

    //Info : set address
    public static void setAddress(Context context, String address) {
        // A null address is ignored and the stored one is kept, so this method cannot clear it.
        if (address != null) {
            setStringValue(context, ADDRESS_KEY, address);
        }
    }

    //Info : get Point
    public static int getPoint(Context context) {
        // Point and cash use "point_pref" in private mode (0), so clearing the default preferences
        // leaves them untouched.
        return getPointPrefInt(context, POINT_KEY,0);
    }

    //Info : set Point
    public static void setPoint(Context context, int point) {
        Timber.d("Set point=%d", point);
        setPointPrefInt(context, POINT_KEY, point);
    }

    //Info : get Cash
    public static int getCash(Context context) {
        return getPointPrefInt(context, CASH_KEY, 0);
    }

    //Info : set Cash
    public static void setCash(Context context, int cash) {
        Timber.d("Set cash=%d", cash);
        setPointPrefInt(context, CASH_KEY, cash);
    }

    //Info : get Vibration Enabled
    public static boolean isVibrationEnabled(Context context) {
        return getBooleanPreference(context, "vibration", true);
    }

    //Info : set Vibration Enabled
    public static void setVibrationEnabled(Context context, boolean enabled) {
        setBooleanPreference(context, "vibration", enabled);
    }

    //Info : get Anonymous
    public static boolean isAnonymous(Context context) {
        return getBooleanPreference(context, "anonymous", false);
    }

    //Info : setting Anonymous
    public static void setAnonymous(Context context, boolean anonymous) {
        setBooleanPreference(context, "anonymous", anonymous);
    }

    //Info : get Sound Enabled
    public static boolean isSoundEnabled(Context context) {
        return getBooleanPreference(context, "sound", true);
    }

    //Info : setting Sound Enabled
    public static void setSoundEnabled(Context context, boolean enabled) {
        setBooleanPreference(context, "sound", enabled);
    }

    //Info : get Enter to send
    public static boolean isEnterToSend(Context context) {
        return getBooleanPreference(context, "enter.to.send", true);
    }

    //Info : set Enter to send
    public static void setEnterToSend(Context context, boolean enabled) {
        setBooleanPreference(context, "enter.to.send", enabled);
    }

    //Info : save IAB payload
    public static void saveIabPayload(Context context, String sku, String payload) {
        PreferenceManager.getDefaultSharedPreferences(context);
        // The sku is appended with no separator; sku "gold" gives the key "iab.payloadgold". It
        // reads back as "" when unset.
        setStringValue(context, "iab.payload" + sku, payload);
    }

    //Info : get IAB Payload
    public static String getIabPayload(Context context, String sku) {
        return getStringPreference(context, "iab.payload" + sku, "");
    }

    //Info : get Notification Enabled
    public static boolean isNotificationEnabled(Context context) {
        return getBooleanPreference(context, "notification", true);
    }

    //Info : set Notification Enabled
    public static void setNotificationEnabled(Context context, boolean enabled) {
        setBooleanPreference(context, "notification", enabled);
    }

    //Info : get Notification Message Enabled
    public static boolean isNotifyMsgEnabled(Context context) {
        return getBooleanPreference(context, NOTIFY_MESSAGE_KEY, true);
    }

    //Info : Setting Boolean Preference
    public static void setBooleanPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(key, value)
                .commit();
    }

    //Info : get Boolean Preference
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    //Info : setting String Preference
    public static void setStringPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value)
                .commit();
    }

    //Info : save String value
    public static void setStringValue(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, value)
                .commit();
    }

    //Info : get String Preference
    public static String getStringPreference(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    //Info : get int Preference
    public static int getIntPreference(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    //Info : set int Preference
    public static boolean setIntPreference(Context context, String key, int value) {
        // Returns the result of commit(): false when the write was not persisted.
        return PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(key, value)
                .commit();
    }

    //Info : get int point Preference
    public static int getPointPrefInt(Context context, String key, int defaultValue) {
        // Reads the same "point_pref" file as setPointPrefInt. Values stored there never appear in
        // the default preferences.
        return context.getSharedPreferences("point_pref", 0).getInt(key, defaultValue);
    }

    //Info : set int point Preference
    public static boolean setPointPrefInt(Context context, String key, int value) {
        return context.getSharedPreferences("point_pref", 0).edit()
                .putInt(key, value)
                .commit();
    }

    //Info : get Long Preference
    public static long getLongPreference(Context context, String key, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
    }

    //Info : set Long Preference
    public static void setLongPreference(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(key, value)
                .commit();
    }
}
