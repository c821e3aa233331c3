/*
 * Lets Dagger set the sessionManager field of a ValnezaActivity from a SessionManager provider;
 * the static create and the constructor build the same injector.
 */
package com.valneza.ui.main.valneza;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ValnezaActivity.sessionManager from the provider.
 */
public final class ValnezaActivityInjector implements MembersInjector<ValnezaActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public ValnezaActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        // The assert runs only when assertions are enabled; otherwise a null provider is stored
        // and only shows up as a NullPointerException in injectMembers.
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<ValnezaActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new ValnezaActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(ValnezaActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get is called for each injection, so each activity receives whatever the provider hands
        // out then.
        instance.sessionManager = sessionManagerProvider.get();
    }

}
