/*
 * Fills a ChatActivity's sessionManager field from a Provider, asking it for a value on every
 * injection. create and the constructor only store the provider. injectMembers delegates to
 * injectChatActivity, which rejects a null activity with a NullPointerException.
 */
package com.valneza.ui.main.chat;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatActivityMembersInjector implements MembersInjector<ChatActivity> {
    private final Provider<SessionManager> sessionManagerProvider;

    public ChatActivityMembersInjector(Provider<SessionManager> sessionManagerProvider) {

        // The assert runs only when assertions are enabled. Otherwise a null provider is stored
        // and fails later, at get().
        assert sessionManagerProvider != null;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static MembersInjector<ChatActivity> create(Provider<SessionManager> sessionManagerProvider) {

        return new ChatActivityMembersInjector(sessionManagerProvider);
    }

    @Override
    public void injectMembers(ChatActivity instance) {

        injectChatActivity(instance);
    }

    public void injectChatActivity(ChatActivity instance) {

        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.sessionManager = sessionManagerProvider.get();
    }
}
