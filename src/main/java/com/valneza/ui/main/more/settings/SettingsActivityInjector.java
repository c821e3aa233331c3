/*
 * Holds one session provider, given to create or the constructor, and asks it for a value once per
 * injectMembers call, writing the result into the activity's field. A null activity is refused
 * with a NullPointerException before the provider is asked.
 */
package com.valneza.ui.main.more.settings;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets SettingsActivity.sessionManager from the provider.
 */
public final class SettingsActivityInjector implements MembersInjector<SettingsActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public SettingsActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        // This assert runs only when assertions are enabled; otherwise a null provider is stored
        // and fails at the first injectMembers call.
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<SettingsActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new SettingsActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(SettingsActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }

}
