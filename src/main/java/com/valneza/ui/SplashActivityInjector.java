/*
 * Dagger members injector for SplashActivity: it keeps a SessionManager provider and, on each
 * injectMembers call, fills the sessionManager field that SplashActivity.onCreate reads right
 * after its component inject call.
 */
package com.valneza.ui;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets SplashActivity.sessionManager from the provider.
 */
public final class SplashActivityInjector implements MembersInjector<SplashActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public SplashActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<SplashActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new SplashActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(SplashActivity instance) {
        // A null instance fails here with this message, not later on the field write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }

}
