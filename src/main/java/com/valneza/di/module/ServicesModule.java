/*
 * Constructs SessionManager and LocationTracker from the Application; every call returns a new
 * object, so sharing relies on the DoubleCheck caching in AppComponentImpl.
 */
package com.valneza.di.module;

import android.app.Application;

import com.oldroid.location.LocationTracker;
import com.valneza.data.SessionManager;

public final class ServicesModule {

    LocationTracker provideLocation(Application application) {
        return new LocationTracker(application);
    }

    SessionManager provideDataStore(Application application) {
        return new SessionManager(application);
    }
}
