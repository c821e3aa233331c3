/*
 * Shows the signed-in user's profile in a list and lets each row be edited through a dialog, the
 * location flow or the photo picker. Every edit goes through updateField, which marks the row
 * UPDATING, sends one field value to the server, and on success writes the Realm copy and the
 * session user, posts a ProfileEvent and marks the row DONE, then back to IDLE three seconds
 * later. Location refresh is a single Rx chain: settings check, location updates, address lookup,
 * then a server call. Photos go camera or gallery, then crop, thumbnail and upload. The
 * selectedOption and imageFile fields carry state between dialogs, activity results and the upload
 * chain.
 */
package com.valneza.ui.main.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.oldroid.location.LocationTracker;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.event.ProfileEvent;
import com.valneza.data.model.realm.User;
import com.valneza.api.rpc.registration.nano.RegistrationProto.ChatDeleteResponse;
import com.valneza.api.rpc.registration.nano.RegistrationProto.UploadResponse;
import com.valneza.observable.ThumbnailGenerator;
import com.valneza.observable.request.CoordinateLoader;
import com.valneza.observable.request.DefaultRequest;
import com.valneza.observable.request.NamedLoader;
import com.valneza.observable.request.UpdateProfileImageRequest;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.dialog.LoadingDialog;
import com.valneza.ui.main.profile.ProfileDoubleLineItemView.DoubleLineItemData;
import com.valneza.ui.main.profile.ProfileSingleLineItemView.SingleLineItemData;
import com.valneza.ui.main.profile.ProfileSwitchSingleLineItemView.SwitchItemData;
import com.valneza.ui.widget.AvatarPlaceholderDrawable;
import com.valneza.ui.widget.colorpicker.ColorPickerAdapter;
import com.valneza.ui.widget.decoration.GridSpacingDecoration;
import com.valneza.ui.widget.picker.PhotoPickerDialog;
import com.valneza.util.AgeCalculator;
import com.valneza.util.AvatarLoader;
import com.valneza.util.ColorUtils;
import com.valneza.util.ConvertUtils;
import com.valneza.util.DialogUtils;
import com.valneza.util.ErrorMessages;
import com.valneza.util.ImageCropUtils;
import com.valneza.util.RealmTransactions;
import com.valneza.util.TextFormatter;
import com.valneza.util.ToastUtils;
import com.valneza.util.ValidationUtils;
import com.yalantis.ucrop.UCrop;

import io.realm.Realm;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import permissions.dispatcher.PermissionRequest;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Acts as the adapter's row listener and the photo picker's listener, so list taps and picker
 * choices come back into this class.
 */
public class EditProfileActivity extends BaseActivity implements ProfileContract.ProfileListener, PhotoPickerDialog.PhotoPickerListener {

  /**
   * Starts the screen and records a content view event for analytics; the context only needs to be
   * able to start activities.
   */
  public static void launch(Context context) {
    context.startActivity(new Intent(context, EditProfileActivity.class));
    Answers.getInstance().logContentView(new ContentViewEvent().putContentType("Edit Profile"));
  }

  /**
   * Holds the cached user, location and address that the update handlers change in place once a
   * request succeeds.
   */
  @Inject SessionManager userSession;
  @Inject LocationTracker locationProvider;

  @BindView(R.id.list) RecyclerView list;
  @BindView(R.id.profile_image) ImageView profileImage;
  @BindView(R.id.toolbar) Toolbar toolbar;
  @BindView(R.id.appbar) AppBarLayout appBarLayout;

  /**
   * Stays null when there was no session user in onCreate, which is why most handlers check it
   * before setting row state.
   */
  private ProfileAdapter adapter;
  private AvatarPlaceholderDrawable placeholder;

  private boolean hasPendingUpdate = false;
  /**
   * The running location chain; a new updateLocation, cancelLocationUpdates or onDestroy
   * unsubscribes it.
   */
  protected Subscription locationSubscription;

  /**
   * Shared by the status, rate and color dialogs: each one resets it to -1 on open, and its
   * confirm handler only sends an update when a choice was tapped since then.
   */
  int selectedOption = -1;
  int pendingIndex = -1;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Injection runs before anything reads userSession or locationProvider.
    App.get(this).getComponent().inject(this);

    setContentView(R.layout.edit_profile_activity);
    ButterKnife.bind(this);

    // Without a session user the list, toolbar and image are never filled and adapter stays null.
    if (userSession.getUser() != null) {
      populateProfile(userSession.getUser());
    }
  }

  /**
   * The toolbar home arrow closes the screen; any other item goes to the base class.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  /**
   * Stops location updates and the chain after them so they don't keep running after the screen is
   * gone.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (locationSubscription != null) {
      locationSubscription.unsubscribe();
    }
  }

  /**
   * Builds the toolbar, the row adapter from the given user and the header photo; called once from
   * onCreate.
   */
  private void populateProfile(User user) {
    placeholder = new AvatarPlaceholderDrawable(this);

    setupToolbar(toolbar);
    setTitle(R.string.title_edit_profile);
    adapter = new ProfileAdapter(this, user);

    list.setLayoutManager(new LinearLayoutManager(this));
    list.setHasFixedSize(true);
    list.setAdapter(adapter);

    // Cancels any pending Glide request on the view before a new load or the placeholder is set.
    Glide.clear(profileImage);
    Timber.d("profileUrl=%s", user.getPhotoPath());
    // An empty or null photo path skips the network load and shows the placeholder directly.
    if (!TextUtils.isEmpty(user.getPhotoPath())) {
      Glide.with(this)
          .load(AvatarLoader.getPhotoUrl(this, user.getPhotoPath()))
          .placeholder(placeholder)
          .diskCacheStrategy(DiskCacheStrategy.SOURCE)
          .error(placeholder)
          .listener(new RequestListener<String, GlideDrawable>() {
            // Returning false lets Glide go on to show the error placeholder after the failure is
            // logged.
            @Override public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
              Timber.e(e, "onException picture model=%s", model);
              return false;
            }

            // The drawable is set by hand here, and false is still returned so Glide also delivers
            // it to the target.
            @Override public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
              Timber.d("onResourceReady model=%s isFromMemoryCache=%s isFirstResource=%s", model, isFromMemoryCache, isFirstResource);
              profileImage.setImageDrawable(resource);
              return false;
            }
          })
          .into(profileImage);
    } else {
      profileImage.setImageDrawable(placeholder);
    }
  }

  /**
   * Does nothing once the session is logged out; otherwise opens a text dialog whose confirm
   * button validates before closing.
   */
  private void showDisplayNameDialog() {
    if (userSession.isLoggedOut()) {
      return;
    }

    View body = getLayoutInflater().inflate(R.layout.edit_display_name_dialog, null);
    EditText editText = (EditText) body.findViewById(R.id.nickname_edit);

    // The positive button gets a null listener here and its real click listener after show(),
    // because a listener set on the shown button replaces the default close-on-click, so the
    // dialog stays open while the name is invalid.
    AlertDialog dialog = DialogUtils.builder(this, R.drawable.ic_person_white_36dp)
        .setView(body)
        .setPositiveButton(R.string.btn_edit, null)
        .setNegativeButton(android.R.string.cancel, null)
        .show();

    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(v -> onDisplayNameConfirmed(editText, dialog, v));
  }

  /**
   * The field is disabled while validating; it is enabled again only when validation fails,
   * because on success the dialog is closed.
   */
  private void onDisplayNameConfirmed(EditText editText, AlertDialog dialog, View v) {
    editText.setEnabled(false);
    if (validateDisplayName(editText)) {
      dialog.dismiss();
    } else {
      editText.setEnabled(true);
    }
  }

  /**
   * The stored status message is read as a whole number that picks the preselected option, with 0
   * passed as the fallback.
   */
  private void showStatusMessageDialog() {
    selectedOption = -1;

    CharSequence[] array = getResources().getTextArray(R.array.status_message_options);
    int index = ConvertUtils.toInteger(userSession.getUser().getStatusMessage(), 0);
    DialogUtils.builder(this, R.drawable.ic_comment_processing_white_36dp)
        .setSingleChoiceItems(array, index, this::onStatusOptionSelected)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.btn_update, this::onStatusOptionConfirmed)
        .show();
  }

  /**
   * Records the tapped position without sending anything; sending waits for the update button.
   */
  private void onStatusOptionSelected(DialogInterface dialog, int which) {
    selectedOption = which;
  }

  /**
   * Sends the position as text, so choosing the third option sends "2"; with no tap since opening,
   * nothing is sent even though an item was preselected.
   */
  private void onStatusOptionConfirmed(DialogInterface dialog, int which) {
    if (selectedOption >= 0) {
      updateStatusMessage(String.valueOf(selectedOption));
    }
  }

  /**
   * The stored call rate divided by 5 picks the preselected option, so a rate of 15 marks index 3;
   * an index past the end of the options array marks nothing (-1).
   */
  private void showRateDialog() {
    selectedOption = -1;

    CharSequence[] array = getResources().getTextArray(R.array.rate_options);
    int index = userSession.getUser().getCallRate() / 5;
    DialogUtils.builder(this, R.drawable.ic_heart_box_white_36dp)
        .setSingleChoiceItems(array, index >= array.length ? -1 : index, this::onRateOptionSelected)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.btn_update, (dialog, which) -> onRateConfirmed(array, dialog, which))
        .show();
  }

  private void onRateOptionSelected(DialogInterface dialog, int which) {
    selectedOption = which;
  }

  /**
   * The chosen option's label itself is the value sent, so each entry in the rate options array
   * has to parse as an integer in updateRate.
   */
  private void onRateConfirmed(CharSequence[] array, DialogInterface dialog, int which) {
    if (selectedOption >= 0) {
      updateRate(array[selectedOption].toString());
    }
  }

  private void openReviews() {
    CallReviewsActivity.launch(this);
  }

  /**
   * Builds a color dialog whose title strip and icon preview each tapped color live before
   * anything is sent.
   */
  private void showColorPicker() {
    int colorInt = userSession.getUser().getColor();

    // Keeps only the RGB bits and drops alpha, so 0xFF3366CC becomes "#3366CC", the string the
    // picker adapter uses to find the current color.
    String colorString = String.format("#%06X", (0xFFFFFF & colorInt));
    ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, colorString);
    RecyclerView colors = new RecyclerView(this);

    // Converts 20 dp to pixels for the header padding; on a density of 2.0 this gives 40 px.
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

    LinearLayout header = new LinearLayout(this);
    header.setBackgroundColor(userSession.getUser().getColor());
    header.setPadding(0, padding, 0, padding);
    header.setGravity(Gravity.CENTER);

    ImageView icon = new ImageView(header.getContext());
    icon.setImageResource(R.drawable.ic_palette_white_36dp);
    icon.setColorFilter(ColorUtils.getColorFilter(colorInt));
    header.addView(icon);

    selectedOption = -1;
    // selectedOption is reset before the listener is attached, so only taps in this dialog count
    // toward the update.
    colorPickerAdapter.setOnColorSelectedListener((which, color) -> onColorPreviewChanged(header, icon, which, color));

    DialogUtils.builder(this)
        .setCustomTitle(header)
        .setView(colors)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.btn_update, (dialog, which) -> onColorConfirmed(colorPickerAdapter, dialog, which))
        .show();

    // The grid is filled after show(); with 5 columns, it only scrolls to the current color when
    // there are more than 5 colors, that is more than one row.
    colors.setAdapter(colorPickerAdapter);
    colors.setHasFixedSize(true);
    colors.addItemDecoration(new GridSpacingDecoration(this));
    colors.setLayoutManager(new GridLayoutManager(this, 5));
    colors.requestLayout();
    if (colorPickerAdapter.getColorCount() > 5) {
      colors.scrollToPosition(colorPickerAdapter.getSelectedIndex());
    }
  }

  /**
   * Only previews: updates the shared selection and recolors the header and icon, with no server
   * call.
   */
  private void onColorPreviewChanged(LinearLayout header, ImageView icon, int which, String color) {
    selectedOption = which;

    int colorInt = Color.parseColor(color);
    header.setBackgroundColor(colorInt);
    icon.setColorFilter(ColorUtils.getColorFilter(colorInt));
  }

  /**
   * Takes the hex string at the tapped index from the adapter's colors array; with no tap, nothing
   * is sent.
   */
  private void onColorConfirmed(ColorPickerAdapter colorPickerAdapter, DialogInterface dialog, int which) {
    if (selectedOption >= 0) {
      updateColor(colorPickerAdapter.colors[selectedOption]);
    }
  }

  /**
   * The stored birth date has to be an ISO date such as "1990-03-15", or LocalDate.parse throws
   * before the dialog opens.
   */
  private void showBirthDatePicker() {
    LocalDate date = LocalDate.parse(userSession.getUser().getBirthDate());
    // The month is made 0-based for the platform picker, so March (3) is passed as 2; the date-set
    // listener is null because the positive button below reads the picker itself.
    DatePickerDialog datePickerDialog = new DatePickerDialog(this,
        R.style.Theme_App_AlertDialog,
        null,
        date.getYear(),
        date.getMonthValue() - 1,
        date.getDayOfMonth());

    // Replaces the positive button so confirmation reads the picker's current values directly.
    datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_set),
        (dialogInterface, which) -> onBirthDateConfirmed(datePickerDialog, dialogInterface, which));

    datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
        EditProfileActivity::ignore);

    datePickerDialog.show();
  }

  private void onBirthDateConfirmed(DatePickerDialog datePickerDialog, DialogInterface dialogInterface, int which) {
    DatePicker picker = datePickerDialog.getDatePicker();
    // Adds 1 back to the picker's 0-based month, so a picked month of 2 builds a March date.
    updateBirthDate(LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
  }

  // action is the field code sent to the server and posted with the ProfileEvent
  private void updateField(int index, int action, String value, Action0 onEach, Action1<User> onSuccess) {
    // Shows the spinner state on the row before the request; without an adapter the request still
    // runs.
    if (adapter != null)
      adapter.setState(index, SingleLineItemData.ItemState.UPDATING);

    // Results are moved to the main thread because both success and failure handlers touch views
    // and the adapter.
    NamedLoader.create(action, value)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((info) -> onUpdateSuccess(onSuccess, onEach, action, index, info),
            e -> onUpdateFailed(index, e));
  }

  /**
   * Order matters: the Realm copy is written first, then the session user and adapter text change,
   * then ProfileEvent is posted so listeners see the new value, and last the row goes to DONE.
   */
  private void onUpdateSuccess(Action1<User> onSuccess, Action0 onEach, int action, int index, ChatDeleteResponse response) {
    // onSuccess runs inside a Realm transaction, on the stored User found by the session user id.
    RealmTransactions.execute(realm -> {
      fetchUser(onSuccess, realm);
    });

    onEach.call();
    EventBus.getDefault().post(new ProfileEvent(action));

    onUpdateDone(index);
  }

  private void fetchUser(Action1<User> onSuccess, Realm realm) {
    User user = realm.where(User.class)
        .equalTo("id", userSession.getUserId())
        .findFirst();
    // If no stored User has the session id, the Realm copy is left as it was, but the session user
    // and row text are still changed by onEach.
    if (user != null)
      onSuccess.call(user);
  }

  /**
   * Shows a long snackbar with the mapped error and leaves the row in ERROR; the row keeps its old
   * text because onEach never ran.
   */
  private void onUpdateFailed(int index, Throwable e) {
    String message = ErrorMessages.getMessage(this, e, this::getErrorText);
    Snackbar.make(profileImage, message, Snackbar.LENGTH_LONG).show();
    if (adapter != null)
      adapter.setState(index, SingleLineItemData.ItemState.ERROR);
  }

  /**
   * Turns a gRPC status into the text ErrorMessages shows for field updates; any code not listed
   * falls back to the generic bad-request text.
   */
  private String getErrorText(io.grpc.Status error) {
    switch (error.getCode()) {
      case OUT_OF_RANGE:
        // The server's description is Base64-decoded and placed into the not-allowed message.
        return getString(R.string.error_display_name_not_allowed, new String(Base64.decode(error.getDescription(), Base64.DEFAULT)));
      case NOT_FOUND:
        // NOT_FOUND gives null, which leaves the message choice to ErrorMessages.
        return null;
      case FAILED_PRECONDITION:
        return getString(R.string.high_review_score_required, getString(R.string.app_name));
      default:
        return getString(R.string.error_bad_request);
    }
  }

  /**
   * Marks the row DONE and schedules the return to IDLE; without an adapter nothing is scheduled.
   */
  private void onUpdateDone(int index) {
    if (adapter != null) {
      adapter.setState(index, SingleLineItemData.ItemState.DONE);

      // After three seconds the row goes back to IDLE on the main thread, so the DONE mark shows
      // only briefly.
      Observable.timer(3L, TimeUnit.SECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(tick -> resetItemState(index, tick));
    }
  }

  /**
   * Any exception from setting the state is caught and not rethrown, so the delayed reset cannot
   * crash the app.
   */
  private void resetItemState(int index, Long i) {
    try {
      if (adapter != null)
        adapter.setState(index, SingleLineItemData.ItemState.IDLE);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Sends the status position and, on success, writes the same text to the Realm user, the session
   * user and the row.
   */
  private void updateStatusMessage(String value) {
    updateField(ProfileAdapter.STATUS_MESSAGE, 1, value,
        () -> applyStatusMessage(value),
        user -> setStatusMessage(value, user));
  }

  /**
   * The row shows the value run through TextFormatter, and the analytics event records the same
   * formatted text.
   */
  private void applyStatusMessage(String value) {
    userSession.getUser().setStatusMessage(value);
    adapter.getItem(ProfileAdapter.STATUS_MESSAGE).text = TextFormatter.format(this, value);
    Answers.getInstance().logCustom(new CustomEvent("Change Status Message")
        .putCustomAttribute("Value", TextFormatter.format(this, value)));
  }

  private static void setStatusMessage(String value, User user) {
    user.setStatusMessage(value);
  }

  /**
   * The label is parsed once, so a label that is not a number throws here before any request is
   * made.
   */
  private void updateRate(String value) {
    int score = Integer.parseInt(value);
    updateField(ProfileAdapter.RATE, 2, value,
        () -> applyRate(score),
        user -> setRate(score, user));
  }

  /**
   * The session user gets the new rate and the row text is built from the rate format string.
   */
  private void applyRate(int score) {
    userSession.getUser().setCallRate(score);
    adapter.getItem(ProfileAdapter.RATE).text = getString(R.string.rate_format, score);
    Answers.getInstance().logCustom(new CustomEvent("Change Rate")
        .putCustomAttribute("Value", score));
  }

  private static void setRate(int score, User user) {
    user.setCallRate(score);
  }

  /**
   * The hex string is parsed to an ARGB int and that int is sent as decimal text, so "#3366CC" is
   * sent as "-13408564".
   */
  private void updateColor(String value) {
    // Color.parseColor throws on a string it can't parse, before the row is marked UPDATING.
    int colorInt = Color.parseColor(value);
    updateField(ProfileAdapter.COLOR, 3, String.valueOf(colorInt),
        () -> applyColor(colorInt, value),
        user -> setColor(colorInt, user));
  }

  /**
   * The row text is built by ColorUtils.formatColor from the hex string, while the session user
   * keeps the int.
   */
  private void applyColor(int colorInt, String value) {
    userSession.getUser().setColor(colorInt);
    adapter.getItem(ProfileAdapter.COLOR).text = ColorUtils.formatColor(value, value);
    Answers.getInstance().logCustom(new CustomEvent("Change Color")
        .putCustomAttribute("Value", value));
  }

  private static void setColor(int colorInt, User user) {
    user.setColor(colorInt);
  }

  /**
   * A date that fails either test is dropped without feedback, and the row stays as it was.
   */
  private void updateBirthDate(LocalDate date) {
    // The new date is sent when it differs from the stored one and the calculated age is at
    // least 12.
    if (!userSession.getUser().getBirthDate().equals(date.toString()) && AgeCalculator.calculateAge(date) >= 12) {
      // LocalDate.toString gives the same ISO form ("2001-07-04") that was compared with the
      // stored value and that showBirthDatePicker parses.
      String value = date.toString();
      updateField(ProfileAdapter.BIRTH_DATE, 4, value,
          () -> applyBirthDate(value, date),
          user -> setBirthDate(value, user));
    }
  }

  /**
   * The row shows the long localized date followed by the age in parentheses, and the age is also
   * logged to analytics.
   */
  private void applyBirthDate(String value, LocalDate date) {
    userSession.getUser().setBirthDate(value);
    adapter.getItem(ProfileAdapter.BIRTH_DATE).text = String.format("%s (%d)", date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)), AgeCalculator.calculateAge(date));
    Answers.getInstance().logCustom(new CustomEvent("Change BirthDate")
        .putCustomAttribute("Age", AgeCalculator.calculateAgeFromString(value)));
  }

  private static void setBirthDate(String value, User user) {
    user.setBirthDate(value);
  }

  /**
   * Checks run in order and the first failure sets an error on the field; an empty value fails
   * without an error message.
   */
  private boolean validateDisplayName(EditText editText) {
    String value = editText.getText().toString();
    if (TextUtils.isEmpty(value))
      return false;
    // Lengths 2 to 10 pass, so "Al" is accepted and "A" is rejected.
    if (value.length() < 2 || value.length() > 10) {
      editText.setError(getString(R.string.error_display_name_length, 2, 10));
      return false;
    }
    if (ValidationUtils.BLANK_NAME_PATTERN.matcher(value).find()) {
      editText.setError(getString(R.string.error_display_name_blank));
      return false;
    }
    if (ValidationUtils.SPECIAL_CHARS_PATTERN.matcher(value).find()) {
      editText.setError(getString(R.string.error_display_name_special_characters));
      return false;
    }
    // A name equal to the current one is rejected, so no request is made for a change that changes
    // nothing.
    if (userSession.getUser().getName().equals(value)) {
      editText.setError(getString(R.string.error_display_name_same));
      return false;
    }

    // The request starts here, before true is returned and the dialog closes; its outcome shows on
    // the row, not in the dialog.
    updateField(ProfileAdapter.DISPLAY_NAME, 0, value,
        () -> applyDisplayName(value),
        user -> setDisplayName(value, user));

    return true;
  }

  private void applyDisplayName(String value) {
    userSession.getUser().setName(value);
    adapter.getItem(ProfileAdapter.DISPLAY_NAME).text = value;
    Answers.getInstance().logCustom(new CustomEvent("Change DisplayName")
        .putCustomAttribute("Value", value));
  }

  private static void setDisplayName(String value, User user) {
    user.setName(value);
  }

  /**
   * Package-private and not called from this class; the location row goes through
   * PermissionHelper.requestLocationPermission first.
   */
  void updateLocation() {
    // Any earlier chain is stopped so only one location lookup updates the session and the row at
    // a time.
    if (locationSubscription != null && !locationSubscription.isUnsubscribed()) {
      locationSubscription.unsubscribe();
    }

    LocationRequest request = LocationTracker.createRequest();

    // Marked UPDATING before the chain starts, so cancelLocationUpdates can tell a lookup is still
    // in progress.
    adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.UPDATING);

    // Each location emitted is first saved to the session, then turned into an address, which is
    // saved too; the server call reads both from the session, so saving has to happen before
    // fetchAddress. Only the final result comes back on the main thread.
    locationSubscription = locationProvider.checkLocationSettings(
        new LocationSettingsRequest.Builder()
            .addLocationRequest(request)
            .setAlwaysShow(true)
            .build())
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .doOnNext(result -> onLocationSettingsResult(result))
        .flatMap(result -> locationUpdatesFor(request, result))
        .doOnNext(userSession::setLocation)
        .flatMap(locationProvider::lookupAddress)
        .doOnNext(address -> applyLocationAddress(address))
        .flatMap(this::fetchAddress)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            this::onLocationUpdated,
            this::onLocationError);
  }

  /**
   * Only RESOLUTION_REQUIRED is handled: it opens the system dialog to change location settings;
   * the answer comes back in onActivityResult.
   */
  private void onLocationSettingsResult(LocationSettingsResult result) {
    Status status = result.getStatus();
    switch (status.getStatusCode()) {
      // Runs on the io thread from the chain's doOnNext; if the dialog can't be started, that is
      // only logged.
      case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
        try {
          // 205 is the request code for the location settings dialog
          status.startResolutionForResult(EditProfileActivity.this, 205);
        } catch (IntentSender.SendIntentException e) {
          Timber.d("Error opening settings activity.", e);
        }
        return;
    }
  }

  /**
   * Location updates are requested whatever the settings status was.
   */
  private Observable<Location> locationUpdatesFor(LocationRequest request, LocationSettingsResult result) {
    return locationProvider.requestUpdates(request);
  }

  private void applyLocationAddress(String address) {
    userSession.setAddress(address, true);
  }

  /**
   * Sends the coordinates and address stored in the session, which the earlier steps in the chain
   * have just written.
   */
  private Observable<ChatDeleteResponse> fetchAddress(String address) {
    return CoordinateLoader.create(userSession.getLatitude(), userSession.getLongitude(), userSession.getAddress());
  }

  /**
   * Runs on the main thread for each server reply, so the row text is updated each time a new
   * location goes through.
   */
  private void onLocationUpdated(ChatDeleteResponse response) {

    // An empty address keeps the old row text, but the row still goes to DONE.
    if (adapter != null && !TextUtils.isEmpty(userSession.getAddress())) {
      adapter.getItem(ProfileAdapter.LOCATION).text = userSession.getAddress();
    }
    // Shares onUpdateDone with field edits, so the location row also returns to IDLE after three
    // seconds.
    onUpdateDone(ProfileAdapter.LOCATION);
    Answers.getInstance().logCustom(new CustomEvent("Update Location"));
  }

  /**
   * Any failure in the chain, including the settings check or the address lookup, ends it and
   * leaves the row in ERROR.
   */
  private void onLocationError(Throwable throwable) {
    if (adapter != null) {
      adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.ERROR);
    }
  }

  /**
   * Tapping the header photo opens the camera or gallery choice; the choice comes back in
   * onItemClick.
   */
  @OnClick(R.id.profile_image) void onProfileClick() {
    PhotoPickerDialog photoPickerDialog = new PhotoPickerDialog(this,
        R.string.set_profile_picture,
        R.array.photo_options,
        R.drawable.attach_camera,
        R.drawable.attach_gallery);
    photoPickerDialog.setListener(this);
    photoPickerDialog.show();
  }

  /**
   * Dispatches by row position; location goes through the permission helper rather than straight
   * to updateLocation.
   */
  @Override public void onRowClick(SingleLineItemData item, int position) {
    if (position == ProfileAdapter.DISPLAY_NAME) {
      showDisplayNameDialog();
    } else if (position == ProfileAdapter.STATUS_MESSAGE) {
      showStatusMessageDialog();
    } else if (position == ProfileAdapter.RATE) {
      showRateDialog();
    } else if (position == ProfileAdapter.REVIEWS) {
      openReviews();
    } else if (position == ProfileAdapter.COLOR) {
      showColorPicker();
    } else if (position == ProfileAdapter.BIRTH_DATE) {
      showBirthDatePicker();
    } else if (position == ProfileAdapter.LOCATION) {
      PermissionHelper.requestLocationPermission(this);
    } else if (position == ProfileAdapter.REVIEWS) {
      openReviews();
    }
  }

  /**
   * Only the location row's secondary action is handled here, and only when there is a location to
   * remove.
   */
  @Override public void onLocationRowClick(ProfileSingleLineItemView view, int index) {
    if (index == ProfileAdapter.LOCATION) {
      User user = userSession.getUser();
      // && binds tighter than ||, so the dialog opens when the session has a location, or when the
      // stored user has both coordinates non-null and neither one is 0.0.
      if (userSession.getLocation() != null
          || user.getLatitude() != null && user.getLongitude() != null
          && user.getLatitude().doubleValue() != 0.0 && user.getLongitude().doubleValue() != 0.0) {
        showDeleteLocationDialog();
      }
    }
  }

  /**
   * Asks for confirmation before turning location sharing off; cancel leaves everything as it was.
   */
  private void showDeleteLocationDialog() {
    DialogUtils.builder(this)
        .setTitle(R.string.profile_delete_location)
        .setMessage(R.string.profile_delete_location_message)
        .setPositiveButton(R.string.btn_disable, this::onDeleteLocationConfirmed)
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  /**
   * Marks the row UPDATING and sends the request; the result is handled on the main thread.
   */
  private void onDeleteLocationConfirmed(DialogInterface dialog, int which) {
    adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.UPDATING);

    DefaultRequest.create()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe((response) -> onLocationOff(response),
            e -> onDeleteLocationFailed(e));
  }

  /**
   * The session location is cleared first; the row's second line has to be a DoubleLineItemData or
   * the cast throws.
   */
  private void onLocationOff(ChatDeleteResponse response) {
    userSession.clearLocation();
    if (adapter != null) {
      adapter.getItem(ProfileAdapter.LOCATION).text = getString(R.string.profile_gps_off);
      ((DoubleLineItemData) adapter.getItem(ProfileAdapter.LOCATION)).secondaryText = getString(R.string.profile_update_location);
      // The row stays DONE here, because this path does not schedule the three-second reset that
      // onUpdateDone does.
      adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.DONE);
    }
  }

  /**
   * profileImage is checked before it is used as the snackbar anchor.
   */
  private void onDeleteLocationFailed(Throwable e) {
    String message = ErrorMessages.getMessage(this, e, this::getLocationErrorText);
    if (profileImage != null)
      Snackbar.make(profileImage, message, Snackbar.LENGTH_SHORT).show();
    if (adapter != null)
      adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.ERROR);
  }

  /**
   * Every gRPC code maps to the generic bad-request text.
   */
  private String getLocationErrorText(io.grpc.Status error) {
    switch (error.getCode()) {
      default:
        return getString(R.string.error_bad_request);
    }
  }

  /**
   * Switch rows do nothing on this screen.
   */
  @Override public void onSwitchRowClick(SwitchItemData switchItemData, int position) {

  }

  /**
   * Index 0 is the camera and 1 the gallery, in the order of the photo options array; other
   * indexes are ignored.
   */
  @Override public void onItemClick(final int index) {
    if (index == 0) {
      PermissionHelper.requestCameraPermission(this);
    } else if (index == 1) {
      PermissionHelper.requestGalleryPermission(this);
    }
  }

  /**
   * Handles, in order: a cancelled location settings dialog, a camera shot, a gallery pick, a
   * finished crop and a crop error; the first four return early.
   */
  @Override protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Timber.d("requestCode=%d resultCode=%d data=%s", requestCode, resultCode, data);
    // 205: location settings dialog
    if (requestCode == 205 && resultCode == RESULT_CANCELED) {
      Timber.d("User rejected loation request");
      cancelLocationUpdates();
      return;
    } else if (requestCode == ImageCropUtils.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
      // The camera wrote to imageFile, which createCameraFile set up before the capture; the crop
      // output goes to a new temp file.
      ImageCropUtils.startCrop(this, Uri.fromFile(imageFile),
          Uri.fromFile(ImageCropUtils.createTempFile(this)));
      return;
    } else if (requestCode == ImageCropUtils.REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
      ResourcesCompat.getColor(getResources(), R.color.primaryAccentDark, getTheme());
      // A gallery result without a content URI is reported with a toast instead of being cropped.
      if (data != null && data.getData() != null) {
        ImageCropUtils.startCrop(this, data.getData(),
            Uri.fromFile(ImageCropUtils.createTempFile(this)));
      } else {
        ToastUtils.show(this, "Failed to pick an image");
      }
      return;
    } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
      // A null output URI skips the upload and no message is shown.
      Uri resultUri = UCrop.getOutput(data);
      if (resultUri != null) {
        uploadProfilePicture(resultUri);
        Timber.d("resultUri=%s", resultUri.getPath());
      }
      return;
    } else if (resultCode == UCrop.RESULT_ERROR) {
      // A crop error is only logged and then falls through to the cleanup below.
      Throwable error = UCrop.getError(data);
      Timber.e(error, "Failed to crop");
    }

    // Reached only by results that did not return early, such as a cancelled capture or a crop
    // error; the pending camera file is deleted and the field cleared.
    if (imageFile != null && imageFile.exists()) {
      imageFile.delete();
      imageFile = null;
    }
  }

  /**
   * Shows a loading dialog that both the success and failure handlers dismiss.
   */
  private void uploadProfilePicture(Uri resultUri) {
    LoadingDialog loadingDialog = LoadingDialog.newInstance(getString(R.string.updating));
    loadingDialog.show(getSupportFragmentManager());
    // imageFile now points at the cropped image, because uploadFileRequest reads the field rather
    // than taking the file as an argument.
    imageFile = new File(resultUri.getPath());
    // The thumbnail is made first, and only the file it emits starts the upload, so both files
    // exist before sending.
    ThumbnailGenerator.thumbnail(imageFile, ImageCropUtils.createThumbFile(this))
        .flatMap(this::uploadFileRequest)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(response -> onPictureUploaded(loadingDialog, resultUri, response),
            e -> onPictureUploadFailed(loadingDialog, e));
  }

  /**
   * Reads imageFile when the thumbnail emits, so a new camera capture started in between would
   * change which file is sent.
   */
  private Observable<UploadResponse> uploadFileRequest(File thumbnailFile) {
    return UpdateProfileImageRequest.create(userSession.getUserId(), imageFile, thumbnailFile);
  }

  /**
   * Saves the returned URL as the session photo path, but shows the local cropped file so the new
   * picture appears without downloading it.
   */
  private void onPictureUploaded(LoadingDialog loadingDialog, Uri resultUri, UploadResponse response) {
    DialogUtils.dismiss(loadingDialog);
    Snackbar.make(profileImage, R.string.profile_picture_updated, Snackbar.LENGTH_SHORT).show();

    userSession.getUser().setPhotoPath(response.url);
    // A random signature and no disk or memory caching force a fresh decode, so an earlier cached
    // bitmap for the same URI is not shown.
    Glide.with(EditProfileActivity.this)
        .load(resultUri)
        .asBitmap()
        .format(DecodeFormat.PREFER_ARGB_8888)
        .signature(new StringSignature(UUID.randomUUID().toString()))
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .into(profileImage);
    EventBus.getDefault().post(new ProfileEvent(8));
    Answers.getInstance().logCustom(new CustomEvent("Change Profile Picture"));
  }

  /**
   * Dismisses the loading dialog first, then shows the mapped error and logs it; the old picture
   * stays.
   */
  private void onPictureUploadFailed(LoadingDialog loadingDialog, Throwable e) {
    DialogUtils.dismiss(loadingDialog);

    String message = ErrorMessages.getMessage(this, e, this::getPictureErrorText);
    Snackbar.make(profileImage, message, Snackbar.LENGTH_SHORT).show();

    Timber.e(e, "Failed to update profile picture");
  }

  /**
   * OUT_OF_RANGE Base64-decodes the server description into the not-allowed message; every other
   * code gives the generic bad-request text.
   */
  private String getPictureErrorText(io.grpc.Status error) {
    switch (error.getCode()) {
      case OUT_OF_RANGE:
        return getString(R.string.error_display_name_not_allowed, new String(Base64.decode(error.getDescription(), Base64.DEFAULT)));
      default:
        return getString(R.string.error_bad_request);
    }
  }

  /**
   * Called when the location settings dialog is cancelled.
   */
  protected void cancelLocationUpdates() {
    // The field is cleared only when the chain was still active.
    if (locationSubscription != null && !locationSubscription.isUnsubscribed()) {
      locationSubscription.unsubscribe();
      locationSubscription = null;
    }
    // the location request was declined while the item was still
    // UPDATING, so show the rejection message and reset the state
    if (((DoubleLineItemData) adapter.getItem(ProfileAdapter.LOCATION)).state == SingleLineItemData.ItemState.UPDATING) {
      ((DoubleLineItemData) adapter.getItem(ProfileAdapter.LOCATION)).secondaryText = getString(R.string.profile_reject_location);
      adapter.setState(ProfileAdapter.LOCATION, SingleLineItemData.ItemState.IDLE);
    }
  }

  /**
   * Permission answers are passed on to PermissionHelper, which decides which of the methods below
   * to call.
   */
  @Override public void onRequestPermissionsResult(int resquestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(resquestCode, permissions, results);
    PermissionHelper.handlePermissionResult(this, resquestCode, results);
  }

  /**
   * The file the camera writes to and, after a crop, the file uploaded; createCameraFile,
   * uploadProfilePicture and the result cleanup all change it.
   */
  File imageFile;
  /**
   * Skipped when the activity is finishing, so no dialog is shown on a window that is closing;
   * each button settles the pending request.
   */
  void showCameraPermissionRationale(final PermissionRequest request) {
    if (!isFinishing()) {
      DialogUtils.permissionBuilder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_folder_white_36dp)
          .setMessage(R.string.permission_camera_external_storage)
          .setPositiveButton(R.string.btn_continue, (dialogInterface, which) -> onCameraPermissionGranted(request, dialogInterface, which))
          .setNegativeButton(R.string.btn_not_now, (dialogInterface, which) -> onCameraPermissionDenied(request, dialogInterface, which))
          .show();
    }
  }

  /**
   * proceed() carries on with the permission request once the rationale is accepted.
   */
  private static void onCameraPermissionGranted(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.proceed();
  }

  private static void onCameraPermissionDenied(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.cancel();
  }

  /**
   * Shown after permanent denial; it only explains, with no button that changes the permission.
   */
  void showCameraNeverAskDialog() {
    DialogUtils.builder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_folder_white_36dp)
        .setMessage(getString(R.string.permission_camera_external_storage) + " " + getString(R.string.permission_camera_external_storage_never_show))
        .show();
  }

  /**
   * Same pattern as the camera rationale, for the location permission.
   */
  void showLocationPermissionRationale(final PermissionRequest request) {
    if (!isFinishing()) {
      DialogUtils.permissionBuilder(this, R.drawable.ic_location_on_white_36dp)
          .setMessage(R.string.permission_location)
          .setPositiveButton(R.string.btn_continue, (dialogInterface, which) -> onLocationPermissionGranted(request, dialogInterface, which))
          .setNegativeButton(R.string.btn_not_now, (dialogInterface, which) -> onLocationPermissionDenied(request, dialogInterface, which))
          .show();
    }
  }

  private static void onLocationPermissionGranted(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.proceed();
  }

  private static void onLocationPermissionDenied(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.cancel();
  }

  /**
   * Joins the location permission text with the never-show text to explain a permanent denial.
   */
  void showLocationNeverAskDialog() {
    DialogUtils.builder(this, R.drawable.ic_location_on_white_36dp)
        .setMessage(getString(R.string.permission_location) + " " + getString(R.string.permission_location_never_show))
        .show();
  }

  /**
   * Same pattern as the camera rationale, for gallery access.
   */
  void showGalleryPermissionRationale(final PermissionRequest request) {
    if (!isFinishing()) {
      DialogUtils.permissionBuilder(this, R.drawable.ic_folder_white_36dp)
          .setMessage(R.string.permission_gallery)
          .setPositiveButton(R.string.btn_continue, (dialogInterface, which) -> onGalleryPermissionGranted(request, dialogInterface, which))
          .setNegativeButton(R.string.btn_not_now, (dialogInterface, which) -> onGalleryPermissionDenied(request, dialogInterface, which))
          .show();
    }
  }


  private static void onGalleryPermissionGranted(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.proceed();
  }

  private static void onGalleryPermissionDenied(PermissionRequest request, DialogInterface dialogInterface, int which) {
    request.cancel();
  }

  /**
   * Starts the gallery pick; the result arrives as REQUEST_PICK_IMAGE in onActivityResult.
   */
  void openGallery() {
    ImageCropUtils.pickFromGallery(this);
  }

  /**
   * Any earlier camera file still on disk is deleted before a new capture gets a new file.
   */
  void createCameraFile() {
    if (imageFile != null && imageFile.exists()) {
      imageFile.delete();
    }

    // The file returned here is what the REQUEST_TAKE_PHOTO branch crops from.
    imageFile = ImageCropUtils.takePhoto(this);
  }

  /**
   * Joins the gallery permission text with the never-show text.
   */
  void showGalleryNeverAskDialog() {
    DialogUtils.builder(this, R.drawable.ic_folder_white_36dp)
        .setMessage(getString(R.string.permission_gallery) + " " + getString(R.string.permission_gallery_never_show))
        .show();
  }

  /**
   * A no-op click handler, so the date picker's cancel button only closes the dialog.
   */
  private static void ignore(DialogInterface dialogInterface, int which) {
  }

}
