// Stand-in for Firebase Instance ID's FirebaseInstanceId (firebase-iid of the FirebaseInstanceIdService era is not served here).
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * The app instance's registration token. The token is made on first use and kept for the life of
 * the process, so every caller gets the same one.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private String token;

    private FirebaseInstanceId() {
        id = randomString(11);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getId() {
        return id;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = id + ":" + "APA91b" + randomString(134);
        }
        return token;
    }

    private static String randomString(int length) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }
}
