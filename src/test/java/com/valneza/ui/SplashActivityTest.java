/*
 * Checks where the app's launcher entry leads. The package's launch intent must name
 * SplashActivity, and once that screen is set up, the next activity it starts shows the route:
 * sign-in when nothing is saved, the main screen when the repository holds a session.
 */
package com.valneza.ui;

import android.content.Intent;

import com.valneza.App;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.data.model.realm.User;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Builds the splash from the real launcher intent rather than a hand-made one, so the test
     * also covers the manifest entry; the result is the class name of the first activity the
     * splash started.
     */
    private String launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallStartsAtSignIn() {
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void savedSessionStartsAtMainScreen() {
        // A session with only the user's id set and a token is enough to route past sign-in.
        CallInfo info = new CallInfo();
        info.id = 3L;
        app.repository.saveSession("token", new User(info), null);

        assertEquals(MainActivity.class.getName(), launch());
    }
}
