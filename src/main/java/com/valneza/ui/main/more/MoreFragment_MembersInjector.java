/*
 * Assigns MoreFragment.userManager from a Provider. Each injectMembers call takes a new get(), and
 * whether that returns a shared instance depends on the provider's scope.
 */
package com.valneza.ui.main.more;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MoreFragment_MembersInjector implements MembersInjector<MoreFragment> {
    private final Provider<SessionManager> userManagerProvider;

    public MoreFragment_MembersInjector(Provider<SessionManager> userManagerProvider) {
        assert userManagerProvider != null;
        this.userManagerProvider = userManagerProvider;
    }

    public static MembersInjector<MoreFragment> create(Provider<SessionManager> userManagerProvider) {
        return new MoreFragment_MembersInjector(userManagerProvider);
    }

    @Override
    public void injectMembers(MoreFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The field is written directly, which is why MoreFragment leaves userManager
        // package-visible and not private.
        instance.userManager = userManagerProvider.get();
    }

}
