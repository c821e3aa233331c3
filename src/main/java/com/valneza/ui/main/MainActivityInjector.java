package com.valneza.ui.main;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets MainActivity.sessionManager from the provider.
 */
public final class MainActivityInjector implements MembersInjector<MainActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public MainActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<MainActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new MainActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(MainActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }

}
