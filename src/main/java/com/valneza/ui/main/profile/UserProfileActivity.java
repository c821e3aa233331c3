/*
 * Shows one user's profile: a collapsing header with the photo or an avatar placeholder, tinted
 * from the user's color, above a two-page pager of profile and reviews fragments. The user id from
 * the intent drives Realm queries on the main thread, and the first query result starts one
 * network fetch, whose result is written back to Realm and bound again. bindUser is the central
 * path: it sets the title and subtitle, the theme colors and the image, and pushes the user into
 * both fragments. Menu contents and icon tints depend on color lightness, header collapse and fab
 * visibility, and fab visibility reaches the menu through a debounced subject. onDestroy
 * unsubscribes every stream, cancels the async write and closes the realm.
 */
package com.valneza.ui.main.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.WindowInsetsCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.model.type.Gender;
import com.valneza.data.model.type.UserUtils;
import com.valneza.data.model.realm.BlockedUser;
import com.valneza.data.model.realm.CallHistory;
import com.valneza.data.model.realm.FriendRealm;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.UserFetchRequest;
import com.valneza.service.ReportIntentService;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.call.OutgoingCallActivity;
import com.valneza.ui.dialog.MessageDialogFragment;
import com.valneza.ui.main.chat.ChatActivity;
import com.valneza.ui.widget.AvatarDrawable;
import com.valneza.ui.widget.picker.PhotoPickerDialog;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ColorUtils;
import com.valneza.util.DialogUtils;
import com.valneza.util.DisplayUtil;
import com.valneza.util.RealmTransactions;

import timber.log.Timber;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import permissions.dispatcher.PermissionRequest;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Hosts the profile screen and is itself the listener for app bar offsets, pager pages, photo
 * touches and global layout of the fab.
 */
public class UserProfileActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Receives fab visibility on each global layout; the chain built in onCreate turns bursts of
     * these into a single menu refresh.
     */
    private PublishSubject<Boolean> layoutSubject = PublishSubject.create();
    
    @BindView(R.id.app_bar) AppBarLayout appBarLayout;
    @BindView(R.id.collapsing_toolbar) CollapsingToolbarLayout collapsingToolbar;
    @BindView(R.id.tabs) TabLayout tabs;
    @BindView(R.id.pager) ViewPager pager;
    @BindView(R.id.fab) FloatingActionButton fab;

    @BindView(R.id.profileToolbar) Toolbar profileToolbar;

    @BindView(R.id.toolbar) Toolbar toolbar;

    @BindView(R.id.profile_image) ImageView profileImage;

    /**
     * Realm instance for methods called from main thread
     */
    private Realm realm;


    @BindView(R.id.cover) View cover;

    TextView titleView;
    TextView subtitleView;

    /**
     * Read from the "u.id" extra; a negative value, including the -1 default when the extra is
     * missing, ends the activity in onCreate.
     */
    long userId;
    /**
     * Most recently bound user: the intent parcel at first, then Realm or network results. It
     * stays null until one arrives, so callers check it.
     */
    User user;
    /**
     * 16dp converted to pixels; it pads the tabs only while the header is expanded.
     */
    private int tabsBottomPadding;
    /**
     * Last color applied by applyThemeColor. It starts at 0, so a user color equal to 0 matches it
     * and leaves the default theming in place.
     */
    int dominantColor;
    int textColor;
    private boolean isLightColor;
    /**
     * Set by applyAccentColors; once true, collapse changes in onOffsetChanged no longer retint
     * tabs and menu icons.
     */
    private boolean colorsApplied;
    private boolean collapsed = false;
    /**
     * Created in setupViews, then replaced by whatever instance the pager instantiates, so
     * bindUser always reaches the fragment on screen.
     */
    private ProfileFragment profileFragment;
    private CallReviewsFragment reviewsFragment;
    private boolean userFetched = false;
    /**
     * Gender of the logged-in account, not of the viewed user; it decides whether the fab and the
     * first call item mean a collect call or a video call.
     */
    private boolean isFemale = false;


    /**
     * Passes the whole user as well as the id so the header can bind at once, before Realm
     * answers; a content view is logged for each launch.
     */
    public static void startForUser(Context context, User user) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("u.id", user.getId());
        intent.putExtra("user", user);
        context.startActivity(intent);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentType("User Profile")
                .putContentId(String.valueOf(user.getId())));
    }

    /**
     * Only the id is sent, so the header stays empty until the Realm query or the network fetch
     * delivers a user.
     */
    public static void startForId(Context context, long id) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra("u.id", id);
        context.startActivity(intent);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentType("User Profile")
                .putContentId(String.valueOf(id)));
    }

    /**
     * Async Realm write started by observeUser; onDestroy cancels it if it is still running.
     */
    RealmAsyncTask userSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One realm per activity, closed in onDestroy. Auto refresh lets the async queries below
        // deliver change notifications on this thread.
        realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);
        setContentView(R.layout.user_profile_activity);
        ButterKnife.bind(this);

        // Checked before any stream is set up; returning here leaves the subscriptions null, which
        // the null checks in onDestroy rely on.
        if(!readIntent(getIntent()) || App.get((Context) this).repository.isLoggedOut()) {
            finish();
            return;
        }

        // Gender is stored as an ordinal, so it is compared with the enum's ordinal.
        isFemale = App.get((Context) this).repository.getUser().getGender() == Gender.FEMALE.ordinal();

        tabsBottomPadding = (int) DisplayUtil.dpToPx(this, 16);
        setupViews();

        // Parcel from startForUser is shown immediately; a later Realm or network result replaces
        // it.
        if(user != null)
            bindUser(user);

        // Duplicates are dropped first, then debounced: for example, true, false, true within
        // 200ms produces a single refresh 200ms after the last change.
        layoutSubscription = layoutSubject.distinctUntilChanged()
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> refreshOptionsMenu(aBoolean));

        // findAllAsync first emits an unloaded result, which the filter drops; every later load or
        // change of this user's row reaches onUserResults.
        userQuerySubscription = realm.where(User.class).equalTo("id", userId).findAllAsync().asObservable()
                .filter((Func1<RealmResults, Boolean>) RealmResults::isLoaded)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> onUserResults(results));

        // Watches the friend row with the same id; each change refreshes the menu state.
        callSubscription = realm.where(FriendRealm.class).equalTo("id", userId).findAllAsync().asObservable()
                .filter((Func1<RealmResults, Boolean>) RealmResults::isLoaded)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> onFriendUpdated(results));
    }

    /**
     * Invalidating makes the framework call onCreateOptionsMenu and onPrepareOptionsMenu again,
     * and these read fab visibility directly.
     */
    private void refreshOptionsMenu(Boolean visible) {
        supportInvalidateOptionsMenu();
    }

    /**
     * The first result, empty or not, starts exactly one network fetch, guarded by userFetched. A
     * non-empty result is also shown at once.
     */
    private void onUserResults(RealmResults<User> results) {
        if (results.size()>0) {
            if (!userFetched) {
                userFetched = true;
                loadUser();
            }
            // Runs on every later change too, so the fetched user written by observeUser is bound
            // a second time from its stored copy.
            bindUser(results.get(0));
        } else if (!userFetched) {
            userFetched = true;
            loadUser();
        }
    }

    private void onFriendUpdated(RealmResults results) {
        Timber.d("friend udpated");
        refreshMenuState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallLauncher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private Subscription layoutSubscription;
    private Subscription userQuerySubscription;

    /**
     * Success is handled on the main thread by observeUser; a failure is only logged and the
     * screen keeps whatever local data it has.
     */
    private void loadUser() {
        loadSubscription = UserFetchRequest.create(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user1 -> observeUser(user1), throwable -> logLoadError(throwable));
    }

    private void observeUser(User user1) {
        // The write runs on a background realm while the fetched object is bound at once, without
        // waiting for the write to finish.
        userSubscription = realm.executeTransactionAsync(realm -> syncPeerWithUser(user1, realm));
        bindUser(user1);
    }

    /**
     * Runs inside the async transaction. It upserts the user, then copies name, photo and color
     * onto the first call history with this peer and status 1, which is the same record
     * send_message opens.
     */
    private void syncPeerWithUser(User user, Realm realm) {
        realm.insertOrUpdate(user);
        CallHistory callHistory = realm.where(CallHistory.class).equalTo("peer.id", userId)
                .equalTo("status", 1).findFirst();

        if(callHistory != null) {
            callHistory.setColor(user.getColor());
            callHistory.setPhoto(user.getPhotoPath());
            callHistory.setName(user.getName());
        }
    }

    private static void logLoadError(Throwable throwable) {
        Timber.e(throwable, "Failed to load user's profile");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        this.menu = menu;
        if(user != null) {
            int color = isLightColor && !collapsed && !TextUtils.isEmpty(user.getPhotoPath()) && UserUtils.isPhotoVisible(user.getStatus())
                    ? Color.WHITE
                    : ColorUtils.getContrastTextColor(user.getColor());
            tintMenuIcons(color);
        }

        // Block title follows the presence of a BlockedUser row for this id: no row means the item
        // offers to block.
        BlockedUser blockedUser = realm.where(BlockedUser.class).equalTo("id", userId).findFirst();
        setBlockTitle(blockedUser == null);

        refreshMenuState();

        return true;
    }

    /**
     * Relies on menu already being set by onCreateOptionsMenu.
     */
    private void setBlockTitle(boolean block) {
        menu.findItem(R.id.block).setTitle(block
                ? R.string.menu_block
                : R.string.menu_unblock);
    }

    private Menu menu;
    private void refreshMenuState() {
        if(menu == null)
            return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(fab.getVisibility() == View.VISIBLE) {
            menu.findItem(isFemale ? R.id.collect_call : R.id.video_call).setVisible(false);
            MenuItem sendMessage = menu.findItem(R.id.send_message);
            sendMessage.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            sendMessage.getIcon().mutate().setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        } else {
            MenuItem videoCall = menu.findItem(isFemale ? R.id.collect_call : R.id.video_call);
            videoCall.getIcon().mutate().setColorFilter(isLightColor
                            ? 0xFF444444
                            : Color.WHITE,
                    PorterDuff.Mode.SRC_IN);
            videoCall.setVisible(true);

            menu.findItem(R.id.send_message).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        MenuItem audioCall = menu.findItem(isFemale ? R.id.video_call : R.id.collect_call);
        audioCall.setVisible(true);
        audioCall.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    /**
     * Last tint applied by tintMenuIcons; it starts at 0.
     */
    private int iconTint;

    /**
     * Does nothing when the tint is unchanged. It takes the toolbar's last child as the action
     * menu and its first child as the navigation image, and any exception there is swallowed.
     * iconTint is updated whenever menu exists, even if the last child is not an action menu.
     */
    private void tintMenuIcons(int tint) {
        if(iconTint == tint)
            return;

        try {
            if (menu != null) {
                View overflowButton = toolbar.getChildAt(toolbar.getChildCount() - 1);

                if (overflowButton instanceof ActionMenuView) {
                    Drawable drawable = ((ActionMenuView) overflowButton).getOverflowIcon();
                    PorterDuffColorFilter colorFilter =
                            new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    ImageView img = (ImageView) toolbar.getChildAt(0);
                    img.setColorFilter(colorFilter);
                    if (drawable != null)
                         drawable.setColorFilter(colorFilter);

                    MenuItem sendMessage = menu.findItem(R.id.send_message);
                    if(sendMessage != null && sendMessage.getIcon() != null)
                        sendMessage.getIcon().mutate().setColorFilter(colorFilter);
                }
                iconTint = tint;
            }
        } catch (Exception ignore) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if(item.getItemId() == R.id.video_call || item.getItemId() == R.id.collect_call) {
            startCall(item.getItemId());
        } else if (item.getItemId() == R.id.block) {
            toggleBlock();
        } else if (item.getItemId() == R.id.send_message) {
            // Existing conversation is found through a call history with status 1 and opened by
            // its id; without one, a message dialog opens if a user is loaded, and otherwise the
            // item falls through.
            CallHistory history = realm.where(CallHistory.class).equalTo("peer.id", userId)
                    .equalTo("status", 1).findFirst();
            if(history != null) {
                ChatActivity.start(this, history.getId());
                return true;
            }

            if(user != null) {
                MessageDialogFragment.showUserDialog(getSupportFragmentManager(), user);
                return true;
            }
        }  else if (item.getItemId() == R.id.report) {
            // Chosen option's index is what reportUser receives as the reason.
            PhotoPickerDialog dialog = new PhotoPickerDialog(this,R.string.report_this_user,
                    R.array.report_options,
                    R.drawable.ic_account_alert_grey600_24dp,
                    R.drawable.ic_emoticon_sad_grey600_24dp,
                    R.drawable.ic_eye_off_grey600_24dp);

            dialog.setListener(which -> reportUser(which));
            dialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void reportUser(int reason) {
        ReportIntentService.reportUser(this, userId, reason);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Added here and removed in onStop, so fab layout events reach layoutSubject only while
        // the screen is started.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * Reads the current row on the main realm. An existing row is deleted; otherwise a new one is
     * written holding the user's name, photo and color, provided a user is loaded. Both writes run
     * as synchronous transactions.
     */
    private void toggleBlock() {
        BlockedUser blockedUser = realm.where(BlockedUser.class).equalTo("id", userId).findFirst();
        setBlockTitle(blockedUser == null);
        menu.findItem(R.id.block).setTitle(blockedUser != null
                ? R.string.menu_block
                : R.string.menu_unblock);
        if(blockedUser != null)
            realm.executeTransaction(realm -> deleteBlock(blockedUser, realm));
        else
            realm.executeTransaction(realm -> addBlock(realm));
    }

    private static void deleteBlock(BlockedUser blockedUser, Realm realm) {
        blockedUser.deleteFromRealm();
    }

    private void addBlock(Realm transactionRealm) {
        if(user != null)
            realm.copyToRealmOrUpdate(new BlockedUser(userId, user.getName(), user.getPhotoPath(), user.getColor()));
    }

    private Subscription loadSubscription;
    private Subscription callSubscription;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(callSubscription != null) {
            callSubscription.unsubscribe();
            callSubscription = null;
        }

        if(userQuerySubscription != null) {
            userQuerySubscription.unsubscribe();
            userQuerySubscription = null;
        }

        if(loadSubscription != null) {
            loadSubscription.unsubscribe();
            loadSubscription = null;
        }

        if(layoutSubscription != null) {
            layoutSubscription.unsubscribe();
            layoutSubject = null;
        }

        RealmTransactions.cancelTask(userSubscription);
        RealmTransactions.closeRealm(realm);
    }

    /**
     * Blank title and subtitle make the profile toolbar create its text views, which are then
     * fetched by child index 1 and 2; changing the toolbar's children shifts those indices.
     */
    private void setupViews() {
        setupToolbar(toolbar);
        setTitle(" ");
        profileToolbar.setTitle(" ");

        // Female accounts start collect calls from the fab, so its icon changes to match.
        if(isFemale)
            fab.setImageResource(R.drawable.ic_collect_call_white_24dp);

        titleView = (TextView) profileToolbar.getChildAt(1);
        titleView.setCompoundDrawablePadding((int) DisplayUtil.dpToPx(this, 4));

        profileToolbar.setSubtitle(" ");
        subtitleView = (TextView) profileToolbar.getChildAt(2);
        subtitleView.setPadding((int) DisplayUtil.dpToPx(this, 28), 0, 0, 0);

        // Collapsing layout's own title is turned off so the name and age shown by profileToolbar
        // are the only title.
        collapsingToolbar.setTitleEnabled(false);
        appBarLayout.addOnOffsetChangedListener(this);

        // Both fragments exist before bindUser can run, since onCreate calls setupViews before
        // binding the intent user.
        profileFragment = ProfileFragment.newInstance();
        reviewsFragment = CallReviewsFragment.newInstance();

        pager.setAdapter(new ProfilePagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);
        tabs.setupWithViewPager(pager);
    }

    /**
     * Returns false only for a negative id; the parceled user is optional.
     */
    private boolean readIntent(Intent intent) {
        userId = intent.getLongExtra("u.id",-1);
        if(userId < 0)
            return false;
        if(intent.hasExtra("user"))
            user = intent.getParcelableExtra("user");

        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * Two fixed pages: index 0 is the profile and index 1 is the reviews.
     */
    class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(position == 0)
                return profileFragment;

            return reviewsFragment;
        }

        /**
         * The fragments the pager shows, restored ones included, become the held instances that
         * bindUser binds.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if(position == 0)
                profileFragment = (ProfileFragment) fragment;
            else
                reviewsFragment = (CallReviewsFragment) fragment;
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.profile);
                case 1:
                    return getString(R.string.reviews);
            }
            throw new UnsupportedOperationException("Unknown position=" + position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Called for the intent parcel, every Realm change and the network result, so each step here
     * must tolerate running many times.
     */
    private void bindUser(User user) {
        this.user = user;
        
        // Title is name and age joined by a comma, for example "Ana, 27".
        profileToolbar.setTitle(user.getName() + ", " + user.getAge());

        if(titleView != null)
            titleView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    user.getGender() == Gender.MALE.ordinal()
                            ? R.drawable.ic_gender_male_white_24dp
                            : R.drawable.ic_gender_female_white_24dp),
                    null, null, null);

        if(subtitleView != null) {
            // A missing last-seen date is passed as 0.
            subtitleView.setText(UserUtils.getStatusText(this, user.getStatus(), user.getLastSeen() != null ? user.getLastSeen().getTime() : 0L));
        }

        applyThemeColor(user.getColor());

        AvatarDrawable placeholder = new AvatarDrawable();
        placeholder.setUserInfo(user.getName(), user.getColor(), false);

        // build flavor check against the admin flavor
        if(TextUtils.isEmpty(user.getPhotoPath()) || (!UserUtils.isPhotoVisible(user.getStatus()) && !"standard".equals("admin"))) {
            profileImage.setImageDrawable(placeholder);
            if(isLightColor) {
                tintMenuIcons(textColor);
                applyAccentColors();
            }
        } else {
            // On a load failure, light colors get the same darkened accents as the placeholder
            // path and the image is redrawn after 200ms. On success, the cover is shown and touch
            // handling is enabled so that pressing the photo hides the cover.
            Glide.with(this)
                    .load(AvatarLoader.getPhotoUrl(this, user.getPhotoPath()))
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            if(isLightColor) {
                                tintMenuIcons(textColor);
                                applyAccentColors();
                            }
                            profileImage.postInvalidateDelayed(200);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            Timber.d("onResourceReady model=%s isFromMemoryCache=%s isFirstResource=%s", model, isFromMemoryCache, isFirstResource);
                            cover.setVisibility(View.VISIBLE);
                            profileImage.setOnTouchListener(UserProfileActivity.this);
                            return false;
                        }
                    })
                    .into(profileImage);
        }

        // Both fragments are rebound on every call; they are the instances last set by the pager
        // adapter.
        profileFragment.bindUser(user);
        reviewsFragment.bindUser(user);
    }

    /**
     * Darkens the header for light colors. The subtitle keeps textColor's RGB and caps its alpha
     * at 0xaa: 0xff212121 becomes 0xaa212121. The title's left drawable must already be set, which
     * bindUser does first.
     */
    private void applyAccentColors() {
        PorterDuffColorFilter colorFilter =
                new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView img = (ImageView) toolbar.getChildAt(0);
        img.setColorFilter(colorFilter);

        titleView.getCompoundDrawables()[0].mutate().setColorFilter(colorFilter);
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(0xaaffffff & textColor);
        tabs.setTabTextColors(0xff888888, 0xff444444);
        tabs.setSelectedTabIndicatorColor(0xff444444);
        colorsApplied = true;
    }

    /**
     * Skipped when the color is unchanged. Otherwise it stores lightness and a contrast text color
     * for later tinting, and colors the scrim, fab and ripple.
     */
    private void applyThemeColor(int dominantColor) {
        if (this.dominantColor == dominantColor)
            return;

        this.dominantColor = dominantColor;

        isLightColor = ColorUtils.isLight(dominantColor);
        textColor = ColorUtils.getContrastTextColor(dominantColor);

        collapsingToolbar.setContentScrimColor(dominantColor);
        fab.setColorFilter(dominantColor);
        fab.setRippleColor(ColorUtils.getRippleColor(dominantColor));
    }

    @OnClick(R.id.fab)
    public void onFabClick() {
        if(user != null) {
            if(!UserUtils.isAway(user.getStatus()))
                if(isFemale)
                    CallLauncher.startCollectCallWithPermissionCheck(this);
                else
                    CallLauncher.startVideoCallWithPermissionCheck(this);
            else
                Snackbar.make(fab, R.string.user_away, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Same checks as the fab, but the call type comes from the selected menu item instead of the
     * account's gender.
     */
    private void startCall(int id) {
        if(user != null) {
            if(!UserUtils.isAway(user.getStatus()))
                if(id == R.id.collect_call)
                    CallLauncher.startCollectCallWithPermissionCheck(this);
                else
                    CallLauncher.startVideoCallWithPermissionCheck(this);
            else
                Snackbar.make(fab, R.string.user_away, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int minHeight = ViewCompat.getMinimumHeight(collapsingToolbar) * 2;
        int systemWindowInsetTop = 0;

        // the top inset is only reachable through the layout's private field
        try {
            Field mLastInsets = collapsingToolbar.getClass().getDeclaredField("mLastInsets");
            mLastInsets.setAccessible(true);
            WindowInsetsCompat insetsCompat = (WindowInsetsCompat) mLastInsets.get(collapsingToolbar);
            if(insetsCompat != null)
                systemWindowInsetTop = insetsCompat.getSystemWindowInsetTop();
        } catch (Exception ignore) {}


        // Example from above: 600 + (-470) = 130, and 130 < 112 + 24, so currentlyCollapsed is
        // true.
        boolean currentlyCollapsed = collapsingToolbar.getHeight() + verticalOffset < minHeight + systemWindowInsetTop;
        if(collapsed != currentlyCollapsed) {
            collapsed = currentlyCollapsed;
            // Tabs and icons are retinted only for light colors not yet darkened by
            // applyAccentColors: dark grey once collapsed, white over the photo when expanded.
            if(isLightColor && !colorsApplied) {
                if (currentlyCollapsed) {
                    tabs.setTabTextColors(0xff888888, 0xff444444);
                    tabs.setSelectedTabIndicatorColor(0xff444444);
                    tintMenuIcons(0xff444444);
                } else {
                    tabs.setTabTextColors(subtitleView.getCurrentTextColor(), Color.WHITE);
                    tabs.setSelectedTabIndicatorColor(Color.WHITE);
                    tintMenuIcons(Color.WHITE);
                }

                // A redraw is posted only when a top inset exists.
                if(systemWindowInsetTop > 0)
                    ViewCompat.postInvalidateOnAnimation(collapsingToolbar);
            }

            // Bottom padding is removed when collapsed and restored when expanded.
            tabs.setPadding(0, 0, 0, collapsed ? 0 : tabsBottomPadding);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            cover.setVisibility(View.GONE);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            cover.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onGlobalLayout() {
        layoutSubject.onNext(fab.getVisibility() == View.VISIBLE);
    }

    void startVideoCall() {
        OutgoingCallActivity.startCallIfAffordable(this, user);
    }

    void startCollectCall() {
        OutgoingCallActivity.startCollectCall(this, user);
    }

    /**
     * No dialog appears while finishing. Continue lets the pending permission request proceed and
     * Not now cancels it.
     */
    void requestCallPermissions(PermissionRequest r) {
        if(!isFinishing()) {
            DialogUtils.permissionBuilder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_mic_white_36dp)
                    .setMessage(R.string.permission_video_call)
                    .setPositiveButton(R.string.btn_continue, (dialog, which) -> onPermissionAccepted(r, dialog, which))
                    .setNegativeButton(R.string.btn_not_now, (dialog, which) -> onPermissionDeclined(r, dialog, which))
                    .show();
        }
    }

    private static void onPermissionAccepted(PermissionRequest r, DialogInterface dialog, int which) {
        r.proceed();
    }

    private static void onPermissionDeclined(PermissionRequest r, DialogInterface dialog, int which) {
        r.cancel();
    }

    /**
     * Shows the video call message plus the never-show text, with no buttons set.
     */
    void showPermissionRationale() {
        DialogUtils.builder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_mic_white_36dp)
                .setMessage(getString(R.string.permission_video_call) + " " + getString(R.string.permission_video_call_never_show))
                .show();
    }


}
