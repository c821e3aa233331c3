/*
 * Creates a LocationTracker from the Application on each get(). It first resolves the Application
 * through the injected provider, then delegates construction to ServicesModule and rejects a null
 * result with NullPointerException.
 */
package com.valneza.di.module;

import android.app.Application;

import com.oldroid.location.LocationTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class LocationProvider implements Factory<LocationTracker> {
  private final ServicesModule servicesModule;

  private final Provider<Application> applicationProvider;

  public LocationProvider(
      ServicesModule servicesModule, Provider<Application> applicationProvider) {
    assert servicesModule != null;
    this.servicesModule = servicesModule;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public LocationTracker get() {
    // Without the DoubleCheck wrapper applied in AppComponentImpl, every get() here would build a
    // distinct LocationTracker.
    return Preconditions.checkNotNull(servicesModule.provideLocation(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationTracker> create(
      ServicesModule servicesModule, Provider<Application> applicationProvider) {
    return new LocationProvider(servicesModule, applicationProvider);
  }
}
