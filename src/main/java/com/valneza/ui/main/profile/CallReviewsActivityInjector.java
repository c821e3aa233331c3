/*
 * Holds one session provider, given to create or the constructor, and asks it for a value once per
 * injectMembers call. Callers must pass a non-null activity; null is refused with a
 * NullPointerException before the provider is asked.
 */
package com.valneza.ui.main.profile;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets CallReviewsActivity.sessionManager from the provider.
 */
public final class CallReviewsActivityInjector implements MembersInjector<CallReviewsActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public CallReviewsActivityInjector(Provider<SessionManager> sessionManagerProvider) {
        // Checked only when assertions are enabled; otherwise a null provider surfaces at the
        // first injectMembers call.
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<CallReviewsActivity> create(Provider<SessionManager> sessionManagerProvider) {
        return new CallReviewsActivityInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(CallReviewsActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }

}
