/*
 * Lists the objects that can receive dependencies from the graph: each overload takes one target
 * class whose members are filled from it. AppComponent extends this contract, and AppComponentImpl
 * implements each overload by delegating to a members injector built when the component is
 * created.
 */
package com.valneza.di;

import com.valneza.App;
import com.valneza.service.ValnezaPipeline;
import com.valneza.service.call.CallService;
import com.valneza.service.message.MessageSender;
import com.valneza.ui.SplashActivity;
import com.valneza.ui.alert.UnauthorizedActivity;
import com.valneza.ui.call.BaseCallActivity;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.login.CaptchaActivity;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.login.SetupProfileActivity;
import com.valneza.ui.main.MainActivity;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.main.chat.ChatsFragment;
import com.valneza.ui.main.more.MoreFragment;
import com.valneza.ui.main.more.settings.SettingsActivity;
import com.valneza.ui.main.profile.CallReviewsActivity;
import com.valneza.ui.main.profile.EditProfileActivity;
import com.valneza.ui.main.valneza.ValnezaActivity;
import com.valneza.ui.main.users.UsersFragment;
import com.valneza.ui.store.StoreActivity;

public interface AppInjector {

    void inject(App app);
    void inject(ValnezaPipeline valnezaPipeline);
    void inject(MessageSender messageSender);
    /**
     * Overloads are resolved on the argument's static type, so a BaseCallActivity subclass without
     * its own overload is injected through this one.
     */
    void inject(BaseCallActivity baseCallActivity);
    void inject(CallService callService);
    /**
     * The implementation uses a no-op injector, so this call leaves ChatsFragment unchanged.
     */
    void inject(ChatsFragment chatsFragment);
    void inject(SettingsActivity settingsActivity);

    void inject(MainActivity mainActivity);
    void inject(MoreFragment moreFragment);

    void inject(UsersFragment usersFragment);

    void inject(SplashActivity splashActivity);
    void inject(LoginActivity loginActivity);
    void inject(CaptchaActivity captchaActivity);
    void inject(SetupProfileActivity setupProfileActivity);

    void inject(ChatActivity chatActivity);
    void inject(CallReviewsActivity callReviewsActivity);
    void inject(ValnezaActivity valnezaActivity);
    void inject(MessageDialogFragment messageDialogFragment);
    void inject(EditProfileActivity editProfileActivity);
    void inject(StoreActivity storeActivity);
    void inject(UnauthorizedActivity unauthorizedActivity);
}
