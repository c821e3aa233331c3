/*
 * Dagger members injector typed on BaseCallActivity, so any call screen derived from it gets its
 * public sessionManager field through this base type: each injectMembers call reads the stored
 * provider into that field.
 */
package com.valneza.ui.call;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets BaseCallActivity.sessionManager from the provider.
 */
public final class CallTargetInjector implements MembersInjector<BaseCallActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public CallTargetInjector(Provider<SessionManager> sessionManagerProvider) {
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<BaseCallActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new CallTargetInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(BaseCallActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // A null instance has already thrown above, so this write never targets null.
        instance.sessionManager = sessionManagerProvider.get();
    }

}
