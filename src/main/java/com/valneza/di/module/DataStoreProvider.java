/*
 * Creates a SessionManager from the Application on each get(). It first resolves the Application
 * through the injected provider, then delegates construction to ServicesModule and rejects a null
 * result with NullPointerException.
 */
package com.valneza.di.module;

import android.app.Application;

import com.valneza.data.SessionManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DataStoreProvider implements Factory<SessionManager> {
  private final ServicesModule servicesModule;

  private final Provider<Application> applicationProvider;

  public DataStoreProvider(
      ServicesModule servicesModule, Provider<Application> applicationProvider) {
    assert servicesModule != null;
    this.servicesModule = servicesModule;
    assert applicationProvider != null;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public SessionManager get() {
    // Without the DoubleCheck wrapper applied in AppComponentImpl, every get() here would build a
    // distinct SessionManager.
    return Preconditions.checkNotNull(servicesModule.provideDataStore(applicationProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SessionManager> create(
      ServicesModule servicesModule, Provider<Application> applicationProvider) {
    return new DataStoreProvider(servicesModule, applicationProvider);
  }
}
