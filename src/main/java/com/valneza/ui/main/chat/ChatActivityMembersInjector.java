package com.valneza.ui.main.chat;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ChatActivityMembersInjector implements MembersInjector<ChatActivity> {
    private final Provider<SessionManager> presenterProvider;

    public ChatActivityMembersInjector(Provider<SessionManager> presenterProvider) {

        assert presenterProvider != null;
        this.presenterProvider = presenterProvider;
    }

    public static MembersInjector<ChatActivity> create(Provider<SessionManager> presenterProvider) {

        return new ChatActivityMembersInjector(presenterProvider);
    }

    @Override
    public void injectMembers(ChatActivity instance) {

        injectChatActivity(instance);
    }

    /**
     * A null instance fails fast with an explicit message instead of a bare dereference. A fresh
     * provider.get() runs on every injection.
     */
    public void injectChatActivity(ChatActivity instance) {

        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.presenter = presenterProvider.get();
    }
}
