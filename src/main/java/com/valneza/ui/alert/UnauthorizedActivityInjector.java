/*
 * Dagger members injector for UnauthorizedActivity: it keeps a SessionManager provider and sets
 * the activity's sessionManager from it on each injectMembers call.
 */
package com.valneza.ui.alert;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets UnauthorizedActivity.sessionManager from the provider.
 */
public final class UnauthorizedActivityInjector implements MembersInjector<UnauthorizedActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public UnauthorizedActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<UnauthorizedActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new UnauthorizedActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(UnauthorizedActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // This must happen before UnauthorizedActivity.onCreate calls logout, which reads the
        // field right after its component inject call; a null field there would throw.
        instance.sessionManager = sessionManagerProvider.get();
    }

}
