/*
 * Checks that SessionManager keeps its session across instances built on the same application,
 * which stands in for an app restart. It also checks that logout clears the session for later
 * instances and that emptying the crypto preferences leaves a saved session unreadable.
 */
package com.valneza.data;

import android.app.Application;

import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.User;
import com.valneza.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only id and lastLoginTime are set on the CallInfo, because they are the two values the tests
     * read back.
     */
    private static User user(long id, long lastLoginTime) {
        CallInfo info = new CallInfo();
        info.id = id;
        info.lastLoginTime = lastLoginTime;
        return new User(info);
    }

    @Test
    public void sessionSurvivesARestartAndLogoutEndsIt() {
        SessionManager first = new SessionManager(app);
        assertTrue(first.isLoggedOut());

        first.saveSession("token-1", user(42L, 1500L), null);

        SessionManager restarted = new SessionManager(app);
        assertFalse(restarted.isLoggedOut());
        assertEquals("token-1", restarted.getSessionToken());
        assertEquals(42L, restarted.getUserId());
        // the user's last login time, not the user id, is what sign-up compares on the next login
        assertEquals(1500L, PrefsHelper.getLastLoginTime(app));

        restarted.logout();
        assertTrue(restarted.isLoggedOut());
        // A fresh instance confirms that the logout reached storage, not only this object's
        // memory.
        assertTrue(new SessionManager(app).isLoggedOut());
    }

    @Test
    public void sessionFileIsUnreadableWithAnotherKey() {
        new SessionManager(app).saveSession("token-2", user(7L, 1L), null);
        // commit writes synchronously, so the SessionManager built next already sees the emptied
        // preferences and has to report logged out instead of returning the old token.
        app.getSharedPreferences("crypto", 0).edit().clear().commit();

        assertTrue(new SessionManager(app).isLoggedOut());
    }
}
