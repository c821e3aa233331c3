/*
 * Dagger members injector for MessageSender: the constructor or create keeps a SessionManager
 * provider, and each injectMembers call reads it into the instance's session field.
 */
package com.valneza.service.message;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets MessageSender.session from the provider.
 */
public final class MessageSenderMembersInjector implements MembersInjector<MessageSender> {
    private final Provider<SessionManager> sessionProvider;

    public MessageSenderMembersInjector(Provider<SessionManager> sessionProvider) {
        // The assert runs only when Java assertions are enabled; otherwise a null provider first
        // fails at injectMembers, when get is called on it.
        assert sessionProvider != null;
        this.sessionProvider = sessionProvider;
    }

    public static MembersInjector<MessageSender> create(Provider<SessionManager> sessionProvider) {
        return new MessageSenderMembersInjector(sessionProvider);
    }

    @Override
    public void injectMembers(MessageSender instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.session = sessionProvider.get();
    }

}
