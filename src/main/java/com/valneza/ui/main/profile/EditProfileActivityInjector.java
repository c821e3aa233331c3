/*
 * Keeps a session provider and a location tracker provider, passed in that order to create or the
 * constructor. Each injectMembers call takes one value from each provider and writes it into the
 * activity. A null activity is refused with a NullPointerException before either provider is
 * asked.
 */
package com.valneza.ui.main.profile;

import com.oldroid.location.LocationTracker;
import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets EditProfileActivity.userSession and EditProfileActivity.locationProvider from the
 * providers.
 */
public final class EditProfileActivityInjector implements MembersInjector<EditProfileActivity> {
    private final Provider<SessionManager> userSessionProvider;
    private final Provider<LocationTracker> locationProvider;

    public EditProfileActivityInjector(Provider<SessionManager> userSessionProvider, Provider<LocationTracker> locationProvider) {
        // These asserts run only when assertions are enabled; otherwise a null provider is stored
        // and fails at injectMembers.
        assert userSessionProvider != null;
        this.userSessionProvider = userSessionProvider;
        assert locationProvider != null;
        this.locationProvider = locationProvider;
    }

    public static MembersInjector<EditProfileActivity> create(Provider<SessionManager> userSessionProvider, Provider<LocationTracker> locationProvider) {
        return new EditProfileActivityInjector(userSessionProvider, locationProvider);
    }

    @Override
    public void injectMembers(EditProfileActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The session field is set before the location field; if the first get throws, the
        // location field is left as it was.
        instance.userSession = userSessionProvider.get();
        instance.locationProvider = locationProvider.get();
    }

}
