/*
 * Builds the dependency graph once and routes each inject call to a prebuilt members injector.
 * Builder collects the required AppModule and supplies a default ServicesModule. The private
 * constructor then runs initialize, which wraps the Application, SessionManager and
 * LocationTracker factories in DoubleCheck so each object is made lazily and at most once per
 * component. Those cached providers are handed to the per-class injectors, and every inject
 * overload except the ChatsFragment one delegates to its injector, so all injectors draw from the
 * same providers.
 */
package com.valneza.di.component;

import android.app.Application;

import com.oldroid.location.LocationTracker;
import com.valneza.App;
import com.valneza.AppMembersInjector;
import com.valneza.data.SessionManager;
import com.valneza.di.module.AppModule;
import com.valneza.di.module.ApplicationProvider;
import com.valneza.di.module.DataStoreProvider;
import com.valneza.di.module.LocationProvider;
import com.valneza.di.module.ServicesModule;
import com.valneza.service.PipelineMembersInjector;
import com.valneza.service.ValnezaPipeline;
import com.valneza.service.call.CallService;
import com.valneza.service.call.CallServiceMembersInjector;
import com.valneza.service.message.MessageSender;
import com.valneza.service.message.MessageSenderMembersInjector;
import com.valneza.ui.SplashActivity;
import com.valneza.ui.SplashActivityInjector;
import com.valneza.ui.alert.UnauthorizedActivity;
import com.valneza.ui.alert.UnauthorizedActivityInjector;
import com.valneza.ui.call.BaseCallActivity;
import com.valneza.ui.call.CallTargetInjector;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.dialog.MessageDialogFragmentInjector;
import com.valneza.ui.login.CaptchaActivity;
import com.valneza.ui.login.CaptchaActivityMembersInjector;
import com.valneza.ui.login.LoginActivity;
import com.valneza.ui.login.LoginActivityInjector;
import com.valneza.ui.login.SetupProfileActivity;
import com.valneza.ui.login.SetupProfileActivityInjector;
import com.valneza.ui.main.MainActivity;
import com.valneza.ui.main.MainActivityInjector;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.main.chat.ChatActivityMembersInjector;
import com.valneza.ui.main.chat.ChatsFragment;
import com.valneza.ui.main.more.MoreFragment;
import com.valneza.ui.main.more.MoreFragment_MembersInjector;
import com.valneza.ui.main.more.settings.SettingsActivity;
import com.valneza.ui.main.more.settings.SettingsActivityInjector;
import com.valneza.ui.main.profile.CallReviewsActivity;
import com.valneza.ui.main.profile.CallReviewsActivityInjector;
import com.valneza.ui.main.profile.EditProfileActivity;
import com.valneza.ui.main.profile.EditProfileActivityInjector;
import com.valneza.ui.main.valneza.ValnezaActivity;
import com.valneza.ui.main.valneza.ValnezaActivityInjector;
import com.valneza.ui.main.users.UsersFragment;
import com.valneza.ui.main.users.UsersFragmentMembersInjector;
import com.valneza.ui.store.StoreActivity;
import com.valneza.ui.store.StoreActivity_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppComponentImpl implements AppComponent {
  /**
   * Cached provider of the App held by AppModule; the two service providers below read the
   * Application through it.
   */
  private Provider<Application> applicationProvider;

  /**
   * Cached provider: the first get() builds a SessionManager, and later calls return that same
   * instance, so every injector given this provider shares it.
   */
  private Provider<SessionManager> dataStoreProvider;

  /**
   * Cached like dataStoreProvider, but passed only to the App, SetupProfileActivity and
   * EditProfileActivity injectors.
   */
  private Provider<LocationTracker> locationProvider;

  /**
   * Each injector field below is assigned once in initialize and reused by its inject overload on
   * every call; ChatsFragment has no field because its overload uses a no-op injector.
   */
  private MembersInjector<App> appInjector;

  private MembersInjector<MainActivity> mainActivityInjector;

  private MembersInjector<ValnezaPipeline> valnezaPipelineInjector;

  private MembersInjector<MessageSender> messageSenderInjector;

  private MembersInjector<ChatActivity> chatActivityInjector;

  private MembersInjector<SplashActivity> splashActivityInjector;

  private MembersInjector<UsersFragment> usersFragmentInjector;

  private MembersInjector<CaptchaActivity> captchaActivityInjector;

  private MembersInjector<LoginActivity> loginActivityInjector;

  private MembersInjector<SetupProfileActivity> setupProfileActivityInjector;

  private MembersInjector<MessageDialogFragment> messageDialogFragmentInjector;

  private MembersInjector<UnauthorizedActivity> unauthorizedActivityInjector;

  private MembersInjector<MoreFragment> moreFragmentInjector;

  private MembersInjector<ValnezaActivity> valnezaActivityInjector;

  private MembersInjector<SettingsActivity> settingsActivityInjector;

  private MembersInjector<CallService> callServiceInjector;

  private MembersInjector<EditProfileActivity> editProfileActivityInjector;

  private MembersInjector<StoreActivity> storeActivityInjector;

  private MembersInjector<CallReviewsActivity> callReviewsActivityInjector;

  private MembersInjector<BaseCallActivity> callTargetInjector;

  /**
   * Only Builder.build calls this, after it has checked appModule and filled servicesModule, so
   * initialize sees both modules set.
   */
  private AppComponentImpl(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory and injector captures the provider references current at its
   * construction. So applicationProvider must be assigned before the two service providers, and
   * both of those before any injector; reordering would hand them null fields.
   */
  private void initialize(final Builder builder) {
    this.applicationProvider =
        DoubleCheck.provider(ApplicationProvider.create(builder.appModule));
    // Nothing is built here, because DoubleCheck defers work to the first get(). Trace: that call
    // runs DataStoreProvider.get, which calls applicationProvider.get (returning the App from
    // AppModule), passes it to ServicesModule.provideDataStore to create a SessionManager, and
    // caches the result. A second get() returns the same object without touching the factory
    // again.
    this.dataStoreProvider =
        DoubleCheck.provider(
                DataStoreProvider.create(builder.servicesModule, applicationProvider));
    this.locationProvider =
        DoubleCheck.provider(LocationProvider.create(builder.servicesModule, applicationProvider));
    this.appInjector = AppMembersInjector.create(dataStoreProvider, locationProvider);
    this.mainActivityInjector = MainActivityInjector.create(dataStoreProvider);
    this.valnezaPipelineInjector = PipelineMembersInjector.create(dataStoreProvider);
    this.messageSenderInjector = MessageSenderMembersInjector.create(dataStoreProvider);
    this.chatActivityInjector = ChatActivityMembersInjector.create(dataStoreProvider);
    this.splashActivityInjector = SplashActivityInjector.create(dataStoreProvider);
    this.usersFragmentInjector = UsersFragmentMembersInjector.create(dataStoreProvider);
    this.captchaActivityInjector = CaptchaActivityMembersInjector.create(dataStoreProvider);
    this.loginActivityInjector = LoginActivityInjector.create(dataStoreProvider);
    // Arguments follow this injector's create signature, which takes the location provider first,
    // unlike EditProfileActivityInjector below.
    this.setupProfileActivityInjector =
        SetupProfileActivityInjector.create(locationProvider, dataStoreProvider);
    this.messageDialogFragmentInjector = MessageDialogFragmentInjector.create(dataStoreProvider);
    this.unauthorizedActivityInjector = UnauthorizedActivityInjector.create(dataStoreProvider);
    this.moreFragmentInjector = MoreFragment_MembersInjector.create(dataStoreProvider);
    this.valnezaActivityInjector = ValnezaActivityInjector.create(dataStoreProvider);
    this.settingsActivityInjector = SettingsActivityInjector.create(dataStoreProvider);
    this.callServiceInjector = CallServiceMembersInjector.create(dataStoreProvider);
    this.editProfileActivityInjector =
        EditProfileActivityInjector.create(dataStoreProvider, locationProvider);
    this.storeActivityInjector = StoreActivity_MembersInjector.create(dataStoreProvider);
    this.callReviewsActivityInjector = CallReviewsActivityInjector.create(dataStoreProvider);
    this.callTargetInjector = CallTargetInjector.create(dataStoreProvider);
  }

  /**
   * Each overload forwards to the injector prepared in initialize; which overload runs depends on
   * the argument's static type.
   */
  @Override
  public void inject(App app) {
    appInjector.injectMembers(app);
  }

  @Override
  public void inject(MainActivity mainActivity) {
    mainActivityInjector.injectMembers(mainActivity);
  }

  @Override
  public void inject(ValnezaPipeline valnezaPipeline) {
    valnezaPipelineInjector.injectMembers(valnezaPipeline);
  }

  @Override
  public void inject(MessageSender messageSender) {
    messageSenderInjector.injectMembers(messageSender);
  }

  @Override
  public void inject(ChatActivity chatActivity) {
    chatActivityInjector.injectMembers(chatActivity);
  }

  @Override
  public void inject(SplashActivity splashActivity) {
    splashActivityInjector.injectMembers(splashActivity);
  }

  @Override
  public void inject(UsersFragment usersFragment) {
    usersFragmentInjector.injectMembers(usersFragment);
  }

  @Override
  public void inject(CaptchaActivity captchaActivity) {
    captchaActivityInjector.injectMembers(captchaActivity);
  }

  @Override
  public void inject(LoginActivity loginActivity) {
    loginActivityInjector.injectMembers(loginActivity);
  }

  @Override
  public void inject(SetupProfileActivity setupProfileActivity) {
    setupProfileActivityInjector.injectMembers(setupProfileActivity);
  }

  @Override
  public void inject(MessageDialogFragment messageDialogFragment) {
    messageDialogFragmentInjector.injectMembers(messageDialogFragment);
  }

  @Override
  public void inject(ChatsFragment chatsFragment) {
    // No injector field exists for ChatsFragment, so this call fills no members and the fragment
    // gets nothing from the graph.
    MembersInjectors.<ChatsFragment>noOp().injectMembers(chatsFragment);
  }

  @Override
  public void inject(UnauthorizedActivity unauthorizedActivity) {
    unauthorizedActivityInjector.injectMembers(unauthorizedActivity);
  }

  @Override
  public void inject(MoreFragment moreFragment) {
    moreFragmentInjector.injectMembers(moreFragment);
  }

  @Override
  public void inject(ValnezaActivity valnezaActivity) {
    valnezaActivityInjector.injectMembers(valnezaActivity);
  }

  @Override
  public void inject(SettingsActivity settingsActivity) {
    settingsActivityInjector.injectMembers(settingsActivity);
  }

  @Override
  public void inject(CallService callService) {
    callServiceInjector.injectMembers(callService);
  }

  @Override
  public void inject(EditProfileActivity editProfileActivity) {
    editProfileActivityInjector.injectMembers(editProfileActivity);
  }

  @Override
  public void inject(StoreActivity storeActivity) {
    storeActivityInjector.injectMembers(storeActivity);
  }

  @Override
  public void inject(CallReviewsActivity callReviewsActivity) {
    callReviewsActivityInjector.injectMembers(callReviewsActivity);
  }

  @Override
  public void inject(BaseCallActivity baseCallActivity) {
    // Any object whose static type is BaseCallActivity lands here, including subclasses without
    // their own overload, and is handled by the injector from CallTargetInjector.
    callTargetInjector.injectMembers(baseCallActivity);
  }

  /**
   * Collects the modules for one component. Calling build more than once on the same builder
   * produces separate components, each with its own cached SessionManager and LocationTracker.
   */
  public static final class Builder {
    private AppModule appModule;

    private ServicesModule servicesModule;

    private Builder() {}

    public AppComponent build() {
      // AppModule has no default because it needs the App instance; building without setAppModule
      // throws IllegalStateException naming the module class.
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      // The builder has no setter for servicesModule, so this default is always the one used.
      if (servicesModule == null) {
        this.servicesModule = new ServicesModule();
      }
      return new AppComponentImpl(this);
    }

    public Builder setAppModule(AppModule appModule) {
      // Preconditions.checkNotNull throws NullPointerException for a null module here, before
      // build is reached.
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
