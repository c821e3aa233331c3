package com.valneza.ui.dialog;

import com.valneza.data.SessionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The members injector of the message dialog (MessageDialogFragment, known to the graph as the user
 * dialog). The dialog reads only Realm and preferences, so nothing is set.
 */
public final class UserDialogFragmentInjector implements MembersInjector<MessageDialogFragment> {

    public static MembersInjector<MessageDialogFragment> create(Provider<SessionManager> sessionProvider) {
        return new UserDialogFragmentInjector();
    }

    @Override
    public void injectMembers(MessageDialogFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
    }

}
