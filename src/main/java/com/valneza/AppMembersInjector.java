/*
 * Lets the component fill App's fields after Android has constructed App, since the graph cannot
 * create the Application itself. create is what the component calls, and injectMembers asks each
 * provider for a value on every call, so whether App gets a shared object depends on the provider.
 */
package com.valneza;

import com.oldroid.location.LocationTracker;
import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets App.repository and App.locationTracker from the providers.
 */
public final class AppMembersInjector implements MembersInjector<App> {
    private final Provider<SessionManager> repositoryProvider;

    private final Provider<LocationTracker> locationTrackerProvider;

    public AppMembersInjector(Provider<SessionManager> repositoryProvider,
                              Provider<LocationTracker> locationTrackerProvider) {
        assert repositoryProvider != null;
        this.repositoryProvider = repositoryProvider;
        assert locationTrackerProvider != null;
        this.locationTrackerProvider = locationTrackerProvider;
    }

    public static MembersInjector<App> create(Provider<SessionManager> repositoryProvider,
                                              Provider<LocationTracker> locationTrackerProvider) {
        return new AppMembersInjector(repositoryProvider, locationTrackerProvider);
    }

    @Override
    public void injectMembers(App instance) {
        // Fails with a clear message before any provider is asked.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.repository = repositoryProvider.get();
        instance.locationTracker = locationTrackerProvider.get();
    }

}
