/*
 * Robolectric tests that drive LoginActivity against a BackendServer listening on the port from
 * the server_port string resource, and check which screen the sign-in hands on to. A test either
 * taps Sign in from a bare state, creates a server account first with the same two RPCs as profile
 * setup, or stores a session the server never issued. It then waits on the application's queue of
 * started activities, because the screen changes only after asynchronous calls return. The server
 * is started before each test and stopped after it.
 */
package com.valneza.ui.login;

import android.content.Intent;

import com.valneza.App;
import com.valneza.R;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.CallInfo;
import com.valneza.backend.proto.ranking.messages.RankingData.SignUpRequest;
import com.valneza.backend.proto.ranking.messages.RankingData.UploadRequest;
import com.valneza.backend.server.BackendServer;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.User;
import com.valneza.ui.alert.UnauthorizedActivity;
import com.valneza.ui.main.MainActivity;
import com.valneza.util.rpc.AsyncCalls;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signin.SignInClient;

import static com.valneza.testing.Ui.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in against the backend stand-in: a new key, a known account, a session the server refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Cast to App so the tests can reach its repository and read the stored session and user.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The port comes from the same string resource the app's client reads, so both sides meet
        // on it; a non-numeric value makes parseInt throw and setup fails.
        backend = BackendServer.start(Integer.parseInt(app.getString(R.string.server_port)), 0);
    }

    @After
    public void stopBackend() {
        // Stopped after every test, so each test starts its own server on the same port.
        backend.stop();
    }

    /** Opens the sign-in screen, taps "Sign in" and returns the screen it hands on to. */
    private Intent signIn() throws InterruptedException {
        // setup() runs create, start and resume, so the sign-in button exists before it is
        // clicked.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_sign_in).performClick();
        return nextStartedActivity();
    }

    private Intent nextStartedActivity() throws InterruptedException {
        // Gives the asynchronous sign-in up to 10 000 ms. Each round sleeps 10 ms and calls idle()
        // before checking again.
        long deadline = System.currentTimeMillis() + 10_000;
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each call yields a later start,
        // or null while nothing new has started.
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            assertTrue("no screen was started", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
        return next;
    }

    /** Makes the server's account for this key as the profile setup does: signUp, then upload. */
    private static long createAccount(String key) {
        SignUpRequest signUp = new SignUpRequest();
        signUp.password = key;
        // The signUp probe must fail with NOT_FOUND, which proves the key has no account yet.
        // fail() throws an AssertionError, which this catch does not swallow.
        try {
            AsyncCalls.queryContext(client -> client.signUp(signUp));
            fail("the key has no account yet");
        } catch (StatusRuntimeException e) {
            assertEquals(Status.Code.NOT_FOUND, e.getStatus().getCode());
        }
        // The upload under the same key creates the account. Its reply carries the new user's id.
        UploadRequest upload = new UploadRequest();
        upload.sessionKey = key;
        upload.callInfo = new CallInfo();
        upload.callInfo.name = "Anna";
        upload.callInfo.gender = 2;
        upload.callInfo.birthDate = "1995-05-05";
        return AsyncCalls.queryContext(client -> client.upload(upload)).data.user.id;
    }

    @Test
    public void aNewKeyGoesToProfileSetup() throws Exception {
        // No account exists for the app's key here, so the sign-in must send the user to profile
        // setup.
        Intent next = signIn();

        assertEquals(SetupProfileActivity.class.getName(), next.getComponent().getClassName());
        // The setup screen receives the same key SignInClient produces for the app, so repeated
        // calls must give the same key.
        assertEquals(SignInClient.signIn(app), next.getStringExtra("auth"));
        assertEquals(SignInClient.METHOD, next.getStringExtra("type"));
        // Nothing is saved until the profile is complete, so the repository still reports no
        // session.
        assertTrue(app.repository.isLoggedOut());
    }

    @Test
    public void aKnownAccountGoesToTheMainScreenWithItsSession() throws Exception {
        // The account is made under the exact key the sign-in screen will send.
        long id = createAccount(SignInClient.signIn(app));

        Intent next = signIn();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app.repository.isLoggedOut());
        assertEquals(id, app.repository.getUserId());
        assertEquals("Anna", app.repository.getUser().getName());
        // The sign-in also stores a CounterRecord for item 1 with count 3, the same value the
        // sign-up test expects.
        assertEquals(3, Realm.getDefaultInstance().where(CounterRecord.class).equalTo("item", 1).findFirst().getCount());
    }

    @Test
    public void aRefusedSessionLandsOnSignIn() throws Exception {
        CallInfo info = new CallInfo();
        info.id = 7L;
        // The session key is one the server never issued, and System.nanoTime keeps it unique. The
        // user id 7 is arbitrary.
        app.repository.saveSession("not-a-session-" + System.nanoTime(), new User(info), null);
        ChatDeleteRequest request = new ChatDeleteRequest();
        request.value = 7L;
        try {
            // Any authenticated call would do. getUser must come back UNAUTHENTICATED because the
            // server holds no such session.
            AsyncCalls.query(client -> client.getUser(request));
            fail("the server knows no such session");
        } catch (StatusRuntimeException e) {
            assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
        }

        // The refused call starts UnauthorizedActivity on its own, with no tap, so the test waits
        // for it in the queue.
        Intent next = nextStartedActivity();
        assertEquals(UnauthorizedActivity.class.getName(), next.getComponent().getClassName());
        // The alert screen is built from the very intent that was started, so its own startup
        // runs. The test expects it to start LoginActivity and clear the session.
        Robolectric.buildActivity(UnauthorizedActivity.class, next).setup();

        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(app.repository.isLoggedOut());
    }
}
