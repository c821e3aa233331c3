package com.valneza.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.LocationInfoProvider;
import com.valneza.observable.request.RequestLoader;
import com.valneza.util.DeviceIdUtils;
import com.valneza.util.DialogUtil;
import com.valneza.util.ErrorMessages;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;

import io.grpc.Status;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import signin.SignInClient;
import timber.log.Timber;

/**
 * The sign-in screen. "Sign in" hands off to the sign-in service for this account's key, then
 * signs the device in with it (RequestLoader). An account the server knows gets its session and
 * goes to the main screen; a key the server has no account for (NOT_FOUND) goes to
 * SetupProfileActivity with the key as "auth" and the method as "type", which creates the account.
 */
public class LoginActivity extends AppCompatActivity {

    SessionManager sessionManager;

    private Button signInButton;
    private Subscription signInSubscription;
    /** The key the sign-in service handed back for the running sign-in. */
    private volatile String authKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.get(this).getComponent().inject(this);
        setContentView(R.layout.login_activity);

        signInButton = findViewById(R.id.btn_sign_in);
        signInButton.setOnClickListener(v -> signIn());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (signInSubscription != null) {
            signInSubscription.unsubscribe();
        }
    }

    private void signIn() {
        signInButton.setEnabled(false);
        authKey = null;

        final Context context = getApplicationContext();
        final String deviceId = DeviceIdUtils.getDeviceId(this);
        signInSubscription = Observable.fromCallable(() -> SignInClient.signIn(context))
                .doOnNext(key -> authKey = key)
                .flatMap(key -> LocationInfoProvider.create(context)
                        .flatMap(location -> RequestLoader.create(location, deviceId, key)))
                .subscribeOn(Schedulers.io())
                .subscribe(this::onSignInSuccess, this::onSignInError);
    }

    /**
     * The server knows the account: its data is kept as SetupProfileActivity keeps a new one's,
     * and the session is saved before the main screen opens.
     */
    private void onSignInSuccess(RankingData.SignUpResult result) {
        User user = new User(result.user);
        user.setSettings(result.settings);
        user.setStats(result.stats);

        // Another account's cached data is cleared.
        if (PrefsHelper.getLastLoginTime(this) != user.getLastLoginTime()) {
            RealmTransactions.clearAll();
            PrefsHelper.setLastLoginTime(this, user.getLastLoginTime());
        }

        if (result.photos.length > 0) {
            RealmTransactions.execute(realm -> SetupProfileActivity.savePhotos(result, realm));
        }

        sessionManager.saveSession(result.accessToken, user, result.friends);
        runOnUiThread(this::finishSignIn);
    }

    private void finishSignIn() {
        DialogUtil.startNextScreen(this);
        finish();
    }

    private void onSignInError(Throwable t) {
        final String key = authKey;
        if (key != null && Status.fromThrowable(t).getCode() == Status.Code.NOT_FOUND) {
            runOnUiThread(() -> startSetup(key));
            return;
        }
        Timber.e(t, "Failed to sign in");
        String message = ErrorMessages.getMessage(this, t);
        runOnUiThread(() -> showError(message));
    }

    /** A new account: the profile is set up (and the account created) on the next screen. */
    private void startSetup(String key) {
        signInButton.setEnabled(true);
        startActivity(new Intent(this, SetupProfileActivity.class)
                .putExtra("auth", key)
                .putExtra("type", SignInClient.METHOD));
    }

    private void showError(String message) {
        signInButton.setEnabled(true);
        Snackbar.make(signInButton, message, Snackbar.LENGTH_LONG).show();
    }
}
