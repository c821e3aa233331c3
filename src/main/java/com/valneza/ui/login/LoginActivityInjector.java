package com.valneza.ui.login;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets LoginActivity.sessionManager from the provider.
 */
public final class LoginActivityInjector implements MembersInjector<LoginActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public LoginActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<LoginActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new LoginActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(LoginActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }

}
