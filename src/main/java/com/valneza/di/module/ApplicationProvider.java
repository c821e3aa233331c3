/*
 * Supplies the App from AppModule as the Application, throwing NullPointerException with a message
 * if the module returns null. AppComponentImpl wraps it in DoubleCheck, so it runs at most once
 * per component.
 */
package com.valneza.di.module;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationProvider implements Factory<Application> {
  private final AppModule appModule;

  public ApplicationProvider(AppModule appModule) {
    assert appModule != null;
    this.appModule = appModule;
  }

  @Override
  public Application get() {
    return Preconditions.checkNotNull(appModule.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(AppModule appModule) {
    return new ApplicationProvider(appModule);
  }
}
