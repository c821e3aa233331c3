/*
 * Registers the Firebase messaging token with the server when it changes. onTokenRefresh
 * broadcasts "registrationComplete" locally and passes the current token to registerToken, which
 * sends it through AsyncCalls and records the token and a sent flag in preferences. A token
 * already sent is not sent again, and nothing is sent while logged out or when there is no token.
 */
package com.valneza.service.gcm;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valneza.App;
import com.valneza.api.rpc.registration.nano.RegistrationProto.AckRequest;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.backend.proto.client.RegistrationApi.CallClient;
import com.valneza.util.rpc.AsyncCalls;
import com.valneza.util.PrefsHelper;

/**
 * Handling gcm token registrations
 */
public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

        registerToken(FirebaseInstanceId.getInstance().getToken());
    }

    private void registerToken(String token) {
        if(token != null && !App.get(this).repository.isLoggedOut()) {
            // Only an identical token that was also sent successfully skips the request; a new
            // token, or one whose earlier send failed, goes through.
            if(token.equals(PrefsHelper.getGcmToken(this)) && PrefsHelper.isTokenSentToServer(this)) {
                return;
            }

            // The flag is cleared first, so an exception below, which is swallowed, leaves it
            // false and the next refresh retries.
            PrefsHelper.setTokenSentToServer(this, false);

            try {
                final AckRequest request = new AckRequest();
                request.token = token;
                AsyncCalls.execute((c) -> sendRegistration(request, c));
                // Set once the server has replied: a failed call throws and skips both writes.
                PrefsHelper.setGcmToken(this, token);
                PrefsHelper.setTokenSentToServer(this, true);

            } catch (Exception ignore) { }
        }
    }

    private static ChatDeleteResponse sendRegistration(final AckRequest request, CallClient c) {

        return c.sendToken(request);
    }
}
