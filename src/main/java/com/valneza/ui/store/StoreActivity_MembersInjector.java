/*
 * Sets a StoreActivity's sessionManager field from a provider. create is a shorthand for the
 * constructor, and injectMembers fetches a value from the provider on every call, throwing
 * NullPointerException when given a null activity.
 */
package com.valneza.ui.store;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class StoreActivity_MembersInjector implements MembersInjector<StoreActivity> {
  private final Provider<SessionManager> dataProvider;

  public StoreActivity_MembersInjector(Provider<SessionManager> dataProvider) {
    assert dataProvider != null;
    this.dataProvider = dataProvider;
  }

  public static MembersInjector<StoreActivity> create(Provider<SessionManager> dataProvider) {
    return new StoreActivity_MembersInjector(dataProvider);
  }

  @Override
  public void injectMembers(StoreActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.sessionManager = dataProvider.get();
  }
}
