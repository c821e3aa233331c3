package com.valneza.ui.login;

import com.oldroid.location.LocationTracker;
import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets SetupProfileActivity.locationProvider and SetupProfileActivity.session from the providers.
 */
public final class SetupProfileActivityInjector implements MembersInjector<SetupProfileActivity> {
    private final Provider<LocationTracker> locationProviderProvider;

    private final Provider<SessionManager> sessionProvider;

    public SetupProfileActivityInjector(Provider<LocationTracker> locationProviderProvider,
                                        Provider<SessionManager> sessionProvider) {
        assert locationProviderProvider != null;
        this.locationProviderProvider = locationProviderProvider;
        assert sessionProvider != null;
        this.sessionProvider = sessionProvider;
    }

    public static MembersInjector<SetupProfileActivity> create(
            Provider<LocationTracker> locationProviderProvider, Provider<SessionManager> sessionProvider) {
        return new SetupProfileActivityInjector(locationProviderProvider, sessionProvider);
    }

    @Override
    public void injectMembers(SetupProfileActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.locationProvider = locationProviderProvider.get();
        instance.session = sessionProvider.get();
    }

}
