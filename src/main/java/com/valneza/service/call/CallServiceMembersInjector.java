/*
 * A Dagger members injector for CallService: each injectMembers call asks the provider for a
 * SessionManager and stores it in the service's session field, and a null instance is rejected
 * with NullPointerException.
 */
package com.valneza.service.call;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class CallServiceMembersInjector implements MembersInjector<CallService> {
  private final Provider<SessionManager> repositoryProvider;

  public CallServiceMembersInjector(Provider<SessionManager> repositoryProvider) {
    assert repositoryProvider != null;
    this.repositoryProvider = repositoryProvider;
  }

  public static MembersInjector<CallService> create(Provider<SessionManager> repositoryProvider) {
    return new CallServiceMembersInjector(repositoryProvider);
  }

  @Override
  public void injectMembers(CallService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.session = repositoryProvider.get();
  }
}
