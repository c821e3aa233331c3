/*
 * Dagger members injector that fills the session field of CaptchaActivity from the provider it was
 * built with.
 */
package com.valneza.ui.login;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptchaActivityMembersInjector implements MembersInjector<CaptchaActivity> {
  private final Provider<SessionManager> sessionProvider;

  public CaptchaActivityMembersInjector(Provider<SessionManager> sessionProvider) {
    assert sessionProvider != null;
    this.sessionProvider = sessionProvider;
  }

  public static MembersInjector<CaptchaActivity> create(Provider<SessionManager> sessionProvider) {
    return new CaptchaActivityMembersInjector(sessionProvider);
  }

  @Override
  public void injectMembers(CaptchaActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Calls get() on each injection, so whether activities share one SessionManager depends on how
    // the provider is scoped.
    instance.session = sessionProvider.get();
  }
}
