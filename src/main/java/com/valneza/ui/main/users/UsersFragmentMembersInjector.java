/*
 * Lets Dagger set the sessionManager field of a UsersFragment from a SessionManager provider; the
 * static create and the constructor build the same injector.
 */
package com.valneza.ui.main.users;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets UsersFragment.sessionManager from the provider.
 */
public final class UsersFragmentMembersInjector implements MembersInjector<UsersFragment> {
    private final Provider<SessionManager> sessionManagerProvider;

    public UsersFragmentMembersInjector(Provider<SessionManager> sessionManagerProvider) {
        // The assert runs only when assertions are enabled; otherwise a null provider is stored
        // and only shows up as a NullPointerException in injectMembers.
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<UsersFragment> create(Provider<SessionManager> sessionManagerProvider) {
        return new UsersFragmentMembersInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(UsersFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // get is called on every injection, so each fragment receives whatever the provider hands
        // out at that moment.
        instance.sessionManager = sessionManagerProvider.get();
    }

}
