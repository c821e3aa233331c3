// Stand-in for the sign-in service the sign-in screen hands off to (not available here): it signs this device in and hands back the account's key, made once at random and kept in its own preferences.
package signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Signs this device's account in. The key is the same on every sign-in until the app's data is
 * cleared; the server knows the account by it.
 */
public final class SignInClient {

    /** The name of this sign-in method, as reported with the key. */
    public static final String METHOD = "device";

    private static final String PREFS = "signin_client";
    private static final String KEY = "key";

    private SignInClient() {
    }

    /**
     * The key of this device's account; made on the first sign-in. May block: call it off the
     * main thread.
     */
    public static synchronized String signIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = prefs.getString(KEY, null);
        if (key == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            key = builder.toString();
            prefs.edit().putString(KEY, key).commit();
        }
        return key;
    }
}
