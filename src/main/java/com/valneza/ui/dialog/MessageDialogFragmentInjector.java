package com.valneza.ui.dialog;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The members injector of the message dialog. The dialog reads only Realm and preferences, so
 * nothing is set.
 */
public final class MessageDialogFragmentInjector implements MembersInjector<MessageDialogFragment> {

    public static MembersInjector<MessageDialogFragment> create(Provider<SessionManager> sessionProvider) {
        return new MessageDialogFragmentInjector();
    }

    @Override
    public void injectMembers(MessageDialogFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
    }

}
