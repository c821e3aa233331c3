/*
 * Keeps the signed-in session (auth token and user id), the current Realm user, and the last known
 * location and address. The constructor restores the session from a file in a private directory.
 * It decrypts the file with Conceal when crypto is available and reads it raw otherwise, then
 * loads the matching user from Realm. saveSession writes that file the same way and stores the
 * user and friends in Realm; updateUser refreshes only the user; logout deletes the file. Each of
 * these three also mirrors point and cash into preferences.
 */
package com.valneza.data;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.google.protobuf.nano.MessageNano;
import com.valneza.data.model.realm.FriendRealm;
import com.valneza.data.model.realm.User;
import com.valneza.remote.api.user.model.UserProto.Friend;
import com.valneza.remote.api.user.model.UserProto.SessionData;
import com.valneza.util.FileUtils;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.tnkfactory.ad.TnkSession;

import io.realm.Realm;
import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SessionManager {

    private final Application application;

    /**
     * A null session, or a session with no user held in memory, counts as logged out.
     */
    private SessionData session;
    private User currentUser;
    private Location location;
    private String address;

    public SessionManager(Application app) {
        application = app;

        // 자동 로그인 세션은 로컬 스토리지에 저장됩니다.
        // 저장되는 세션 파일은 다음 정보를 포함하고 있습니다.
        //
        // - 사용자의 인증 토큰
        // - 사용자의 ID

        if (PrefsHelper.isLocationEnabled(app)) {
            // Address and location are restored only while the location preference is on;
            // otherwise both stay null.
            address = PrefsHelper.getAddress(app);
            location = PrefsHelper.getSavedLocation(app);
        }

        File sessionFile = getSessionFile(app);
        if (sessionFile.exists()) {

            // The key chain, key size and entity name must match those used in saveSession, or the
            // stored bytes cannot be decrypted.
            final Crypto crypto = AndroidConceal.get().createDefaultCrypto(
                    new SharedPrefsBackedKeyChain(app, CryptoConfig.KEY_256));

            FileInputStream fileInputStream = null;
            InputStream cis = null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            try {
                fileInputStream = new FileInputStream(sessionFile);
                if (crypto.isAvailable()) {
                    cis = crypto.getCipherInputStream(fileInputStream, Entity.create("votox.session"));
                    // Reads the whole stream into os in 768-byte chunks; the chunk size does not
                    // affect the result.
                    byte[] buffer = new byte[768];
                    int len;
                    while ((len = cis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } else {
                    byte[] buffer = new byte[768];
                    int len;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }

                // A corrupt or truncated file makes parseFrom throw an IOException subtype, which
                // the catch below absorbs, so session stays null.
                session = SessionData.parseFrom(os.toByteArray());
                if (session != null) {
                    // The user is looked up in Realm by the stored id; if it is missing,
                    // currentUser stays null and isLoggedOut still reports true.
                    currentUser = RealmTransactions.query(this::loadUser);
                    TnkSession.setUserName(application, String.valueOf(session.userId));

                    Timber.i("logged in! session=%s sessionUser=%s", session, currentUser);
                } else {
                    Timber.i("session is anonymous");
                }

            } catch (IOException | KeyChainException | CryptoInitializationException e) {
                // an unreadable session file leaves the session anonymous
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                // The cipher stream wraps the file stream, so it is closed first.
                if (cis != null) {
                    try {
                        cis.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Must run only after session is set, since it reads session.userId.
     */
    private User loadUser(Realm realm) {
        return realm.where(User.class).equalTo("id", session.userId).findFirst();
    }

    // Note. 로그인 이후에 바뀌는 작업들은 모두 이 곳에서 처리한다.
    public void saveSession(String token, User user, Friend[] friends) {
        synchronized (this) {
            // A null user, or a null or empty token, is rejected before anything is written.
            if (user == null || TextUtils.isEmpty(token)) {
                throw new IllegalArgumentException("Invalid session session data");
            }

            final Crypto crypto = AndroidConceal.get().createDefaultCrypto(
                    new SharedPrefsBackedKeyChain(application, CryptoConfig.KEY_256));

            FileOutputStream fos = null;

            try {
                // Opening the stream truncates any earlier session file.
                fos = new FileOutputStream(getSessionFile(application));
                SessionData d = new SessionData();
                d.token = token;
                d.userId = user.getId();

                // The in-memory session is replaced before the write, so it stays replaced even
                // when the write fails and the catch runs.
                session = d;

                byte[] bytes = MessageNano.toByteArray(d);
                if (crypto.isAvailable()) {
                    fos.write(crypto.encrypt(bytes, Entity.create("votox.session")));
                } else {
                    fos.write(bytes);
                }

                // currentUser and the preference values change only if the write above succeeded.
                currentUser = user;

                PrefsHelper.setPoint(application, user.getPoint());
                PrefsHelper.setCash(application, user.getCash());
                PrefsHelper.setLastLoginTime(application, user.getLastLoginTime());

                // 세션 정보저장시 TnkSession의 유저정보도 갱신합니다.
                TnkSession.setUserName(application, String.valueOf(currentUser.getId()));

                Timber.i("persisting user=%s", user);

                // Called while this object's lock is held, so updateUser and logout cannot run
                // alongside it.
                RealmTransactions.execute(realm -> persistUserWithFriends(user, friends, realm));

                Timber.i("user=%s persisted", user);

            } catch (IOException | KeyChainException | CryptoInitializationException e) {
                Timber.e(e, "Failed to persist session");
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Timber.i("Logined.");
        }
    }

    /**
     * insertOrUpdate replaces the row that has the same primary key, so saving again overwrites
     * instead of duplicating. A null or empty friends array stores only the user.
     */
    private static void persistUserWithFriends(User user, Friend[] friends, Realm realm) {
        realm.insertOrUpdate(user);
        if (friends != null && friends.length > 0) {
            for (Friend f : friends) {
                FriendRealm fr = new FriendRealm(f);
                realm.insertOrUpdate(fr);
            }
        }
    }

    /**
     * Unlike saveSession, this leaves the session file and the last login time unchanged.
     */
    public synchronized void updateUser(User user) {
        if (user == null) {
            throw new IllegalArgumentException("Invalid session session data");
        }

        currentUser = user;

        PrefsHelper.setPoint(application, user.getPoint());
        PrefsHelper.setCash(application, user.getCash());

        RealmTransactions.execute(realm -> persistUser(user, realm));

        Timber.i("Session User updated.");
    }

    private static void persistUser(User user, Realm realm) {
        realm.insertOrUpdate(user);
    }

    /**
     * If deleting the file throws, the catch runs before point, cash and the fields are reset, so
     * the in-memory session survives.
     */
    public synchronized void logout() {
        try {
            FileUtils.delete(getSessionFile(application));

            PrefsHelper.setPoint(application, 0);
            PrefsHelper.setCash(application, 0);

            session = null;
            currentUser = null;

            Timber.i("User logged out");
        } catch (Exception e) {
            Timber.e(e, "Failed to logout");
        }
    }

    private File getSessionFile(Context context) {
        // getDir creates the directory if needed, and Android prefixes its name with "app_".
        return new File(context.getDir("secured", Context.MODE_PRIVATE), "session_v1.data");
    }

    public boolean isLoggedOut() {
        return session == null || currentUser == null;
    }

    /**
     * Reads session directly, so callers must check isLoggedOut first.
     */
    public String getSessionToken() {
        return session.token;
    }

    public User getUser() {
        return currentUser;
    }

    public long getUserId() {
        // Returns -1 as the logged-out marker.
        return isLoggedOut() ? -1L : getUser().getId();
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Location is switched on even when the argument is null; in that case the stored location
        // is kept.
        PrefsHelper.setLocationEnabled(application, true);

        if (location != null) {
            Timber.i("Update location=%s", location.toString());
            this.location = location;
            PrefsHelper.saveLocation(application, location);
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address, boolean search) {
        // A null address is ignored and the previous one is kept.
        if (address != null) {
            Timber.i("Update address=%s", address);
            this.address = address;
            PrefsHelper.setAddress(application, address);
        }
    }

    public void clearLocation() {
        // Only the in-memory values and the enabled flag are reset. The saved preference values
        // remain, but the constructor does not restore them while the flag is off.
        address = null;
        location = null;

        if (currentUser != null) {
            currentUser.setLatitude(null);
            currentUser.setLongitude(null);
            currentUser.setAddress(null);
        }

        PrefsHelper.setLocationEnabled(application, false);
    }

    public void setAddress(String address) {
        this.setAddress(address, false);
    }

    public Double getLatitude() {
        // Returns null rather than 0 when no location is known.
        return location != null ? location.getLatitude() : null;
    }

    public Double getLongitude() {
        return location != null ? location.getLongitude() : null;
    }

}
