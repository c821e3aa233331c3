package com.valneza.service;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;
import javax.inject.Provider;

/**
 * Sets ValnezaPipeline.sessionManager from the provider.
 */
public final class PipelineMembersInjector implements MembersInjector {
    private final Provider<SessionManager> dataProvider;

    @Override
    public void injectMembers(Object target) {
        // Passing any type other than ValnezaPipeline throws ClassCastException.
        injectPipeline((ValnezaPipeline) target);
    }

    public PipelineMembersInjector(Provider<SessionManager> dataProvider) {
        // This check only runs when assertions are enabled, so a null provider otherwise fails
        // later in injectPipeline.
        assert dataProvider != null;
        this.dataProvider = dataProvider;
    }

    public static MembersInjector<ValnezaPipeline> create(Provider<SessionManager> dataProvider) {
        return new PipelineMembersInjector(dataProvider);
    }

    /**
     * Injects the session manager into the given pipeline.
     *
     * @throws NullPointerException if the object passed for injection is null
     */
    public void injectPipeline(ValnezaPipeline instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Provider.get() is called on every injection, and the provider decides whether the
        // instance is shared.
        instance.sessionManager = dataProvider.get();
    }

}
