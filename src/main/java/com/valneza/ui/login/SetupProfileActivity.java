/*
 * Collects a new account's display name, birth date, gender, status choice and optional photo,
 * then signs the user up using the auth token and type from the launching intent. onDone checks
 * the form and, when no location is saved and the user has not refused it, starts a location
 * request; otherwise it calls saveProfile directly. saveProfile waits for location info, avatar
 * info and a thumbnail, uploads the profile, and onSignUpSuccess stores the session and opens the
 * next screen. Photo capture, gallery pick and cropping all pass through onActivityResult, which
 * leaves the final image in photoFile for the upload. Validity flags and the birth date tag are
 * shared between the form listeners and the save path.
 */
package com.valneza.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.oldroid.location.LocationTracker;
import com.valneza.App;
import com.valneza.R;
import com.valneza.data.SessionManager;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.User;
import com.valneza.data.model.type.Gender;
import com.valneza.observable.ThumbnailGenerator;
import com.valneza.observable.request.LocationInfoProvider;
import com.valneza.observable.request.ProfileUploader;
import com.valneza.backend.proto.ranking.messages.RankingData;
import com.valneza.ui.base.activity.BaseActivity;
import com.valneza.ui.base.adapter.StatusAdapter;
import com.valneza.ui.dialog.BirthDatePickerDialog;
import com.valneza.ui.dialog.LoadingDialog;
import com.valneza.ui.widget.AvatarPlaceholderDrawable;
import com.valneza.ui.widget.picker.PhotoPickerDialog;
import com.valneza.util.AgeCalculator;
import com.valneza.util.DeviceIdUtils;
import com.valneza.util.DialogUtil;
import com.valneza.util.DialogUtils;
import com.valneza.util.ErrorMessages;
import com.valneza.util.ImageCropUtils;
import com.valneza.util.PrefsHelper;
import com.valneza.util.RealmTransactions;
import com.valneza.util.SnackbarUtils;
import com.valneza.util.ToastUtils;
import com.valneza.util.ValidationUtils;
import com.yalantis.ucrop.UCrop;

import io.fabric.sdk.android.services.common.CommonUtils;
import io.realm.Realm;
import permissions.dispatcher.PermissionRequest;
import timber.log.Timber;

import java.io.File;
import java.util.Random;

import javax.inject.Inject;

import org.threeten.bp.LocalDate;
import org.threeten.bp.Period;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetupProfileActivity extends BaseActivity
        implements RadioGroup.OnCheckedChangeListener, BirthDatePickerDialog.BirthDatePickerListener,
        PhotoPickerDialog.PhotoPickerListener {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.profile_image) ImageView profileImage;
    @BindView(R.id.gender_icon) ImageView genderIcon;
    @BindView(R.id.display_name_icon) ImageView displayNameIcon;
    @BindView(R.id.birthdate_icon) ImageView birthDateIcon;
    @BindView(R.id.agreement) TextView agreementText;
    @BindView(R.id.birth_date_text) TextView birthDateText;
    @BindView(R.id.display_name_input) EditText displayNameInput;
    @BindView(R.id.intro_spinner) Spinner introSpinner;
    @BindView(R.id.gender_radio) RadioGroup genderRadio;

    /**
     * Read from the intent in onCreate; authToken goes into the upload and authType labels the
     * sign-up analytics event.
     */
    private String authToken;
    private String authType;
    private int accentColor;

    /**
     * Set on the first radio check and never reset; onDone refuses to save while it is false, and
     * the female warning shows only while it is still false.
     */
    private boolean genderSelected = false;
    private boolean displayNameValid = false;
    private boolean birthDateValid = false;

    @Inject SessionManager session;
    @Inject LocationTracker locationProvider;
    private Subscription saveSubscription;
    private Subscription locationSubscription;
    /**
     * Set when the location settings dialog is cancelled, so later onDone calls skip the location
     * request and save at once.
     */
    private boolean locationRejected = false;

    /**
     * Holds the camera capture until it is cropped, then the cropped file set by loadProfileImage;
     * saveProfile uploads and thumbnails whatever it points to, and onActivityResult deletes it on
     * results it does not handle.
     */
    File photoFile;

    /**
     * Shown by onDone as non-cancellable and dismissed on sign-up success or error.
     */
    LoadingDialog progressDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_profile_activity);

        // Injection must come before anything reads session or locationProvider, and binding must
        // follow setContentView so the views exist.
        App.get(this).getComponent().inject(this);
        ButterKnife.bind(this);

        authToken = getIntent().getStringExtra("auth");
        authType = getIntent().getStringExtra("type");

        // Both extras are needed for the upload and the analytics event; without them the screen
        // closes before any view setup.
        if (authToken == null || authType == null) {
            finish();
            ToastUtils.show(this, "Invalid Request");
            return;
        }

        // placeholder avatar drawable
        AvatarPlaceholderDrawable placeholder = new AvatarPlaceholderDrawable(this);
        profileImage.setImageDrawable(placeholder);

        setupToolbar(toolbar);
        setTitle(R.string.title_setup_profile);

        genderRadio.setOnCheckedChangeListener(this);

        Resources res = getResources();
        accentColor = ResourcesCompat.getColor(res, R.color.primaryAccent, getTheme());

        // The agreement string is HTML with an appName token replaced here; the movement method
        // makes its links clickable.
        agreementText.setText(Html.fromHtml(getString(R.string.signin_agreement).replaceAll("appName", "valneza")));
        try {
            agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }

        displayNameInput.addTextChangedListener(new DisplayNameWatcher());

        displayNameInput.setOnEditorActionListener(this::handleEditorAction);

        introSpinner.setAdapter(new StatusAdapter(this, getResources().getStringArray(R.array.status_message_options)));
        // Starts on a random status message: nextInt(count) yields an index from 0 to count minus
        // 1, for example 0 to 4 for five options.
        introSpinner.setSelection(new Random().nextInt(introSpinner.getAdapter().getCount()));
    }

    /**
     * Handles the name field's IME action: Next hides the keyboard, opens the birth date picker
     * and consumes the event; any other action returns false so default handling runs.
     */
    private boolean handleEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_NEXT == actionId) {
            CommonUtils.hideKeyboard(this, v);
            onBirthDateClick();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unsubscribing stops pending save and location callbacks from reaching this activity after it
     * is destroyed.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (saveSubscription != null) {
            saveSubscription.unsubscribe();
        }
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Also reached from the name field's Next key; the keyboard is hidden first so it does not
     * cover the picker, whose result arrives in onBirthDateSelected.
     */
    @OnClick(R.id.birth_date_text) public void onBirthDateClick() {
        CommonUtils.hideKeyboard(this, displayNameInput);
        BirthDatePickerDialog dialog = new BirthDatePickerDialog();
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Offers camera as option 0 and gallery as option 1; the choice comes back through
     * onItemClick.
     */
    @OnClick(R.id.profile_image) void onProfileClick() {
        PhotoPickerDialog dialog = new PhotoPickerDialog(this, R.string.set_profile_picture,
                R.array.photo_options, R.drawable.attach_camera, R.drawable.attach_gallery);
        dialog.setListener(this);
        dialog.show();
    }

    /**
     * An alpha below 1 means the gender icon is still dimmed, so only the first check lights it.
     */
    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (ViewCompat.getAlpha(genderIcon) < 1) {
            ViewCompat.setAlpha(genderIcon, 1);
            genderIcon.setColorFilter(accentColor);
        }

        // The female warning appears only on the first selection, so switching back and forth
        // later does not repeat it.
        if (!genderSelected && group.getCheckedRadioButtonId() == R.id.radio_female) {
            DialogUtils.builder(this).setMessage(R.string.gender_warning_female).setPositiveButton(android.R.string.ok, null).show();
        }

        genderSelected = true;

        ((RadioButton) genderRadio.getChildAt(0)).setError(null);
        ((RadioButton) genderRadio.getChildAt(1)).setError(null);
    }

    /**
     * Both choices go through PermissionHelper instead of opening the camera or gallery directly;
     * any other option value is ignored.
     */
    @Override public void onItemClick(int option) {
        if (option == 0) {
            PermissionHelper.openCamera(this);
        } else if (option == 1) {
            PermissionHelper.openGallery(this);
        }
    }

    /**
     * Forwards the grant results so the permission flow started through PermissionHelper can
     * continue.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.handleResult(this, requestCode, grantResults);
    }

    /**
     * Routes results from the location settings dialog, the camera, the gallery and the crop
     * screen. Branches that return keep photoFile; anything that falls through, such as a
     * cancelled camera or crop or a crop error, deletes the file and clears the field.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 205 is the request code passed to startResolutionForResult in resolveLocationSettings.
        if (requestCode == 205 && resultCode == RESULT_CANCELED) {
            Timber.d("User rejected loation request");
            onLocationRejected();
            return;
        } else if (requestCode == 205) {
            // Location was turned on: the running location chain gets its fix, and the photo stays.
            return;
        } else if (requestCode == ImageCropUtils.REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera wrote into photoFile, created by createPhotoFile; the crop output goes to
            // a separate temp file.
            Uri source = Uri.fromFile(photoFile);
            Uri dest = Uri.fromFile(ImageCropUtils.createTempFile(this));
            int toolbarColor = ResourcesCompat.getColor(getResources(), R.color.primaryAccentDark, getTheme());
            ImageCropUtils.startCrop(this, source, dest, accentColor, toolbarColor);
            return;
        } else if (requestCode == ImageCropUtils.REQUEST_PICK_IMAGE && resultCode != RESULT_OK) {
            // A cancelled gallery pick keeps the photo already chosen.
            return;
        } else if (requestCode == ImageCropUtils.REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            int toolbarColor = ResourcesCompat.getColor(getResources(), R.color.primaryAccentDark, getTheme());
            // A successful pick without a URI has nothing to crop, so only a toast is shown.
            if (data != null && data.getData() != null) {
                ImageCropUtils.startCrop(this, data.getData(), Uri.fromFile(ImageCropUtils.createTempFile(this)),
                        accentColor, toolbarColor);
            } else {
                ToastUtils.show(this, "Failed to pick an image");
            }
            return;
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // loadProfileImage repoints photoFile to this cropped output, which is the image later
            // uploaded.
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                loadProfileImage(resultUri);
                Timber.d("resultUri=%s", resultUri.getPath());
            }
            return;
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            Timber.e(cropError, "Failed to crop");
        }

        // Removes the current image file so an abandoned photo is not left on disk or uploaded.
        if (photoFile != null && photoFile.exists()) {
            photoFile.delete();
            photoFile = null;
        }
    }

    /**
     * Explains why camera and storage access is needed; Continue proceeds with the pending request
     * and Not now cancels it. Nothing is shown while the activity is finishing.
     */
    void showCameraPermissionRationale(PermissionRequest callback) {
        if (!isFinishing()) {
            DialogUtils.permissionBuilder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_folder_white_36dp)
                    .setMessage(R.string.permission_camera_external_storage)
                    .setPositiveButton(R.string.btn_continue, (dialog, which) -> onCameraPermissionAccepted(callback, dialog, which))
                    .setNegativeButton(R.string.btn_not_now, (dialog, which) -> onCameraPermissionDenied(callback, dialog, which))
                    .show();
        }
    }

    private static void onCameraPermissionAccepted(PermissionRequest callback, DialogInterface dialog, int which) {
        callback.proceed();
    }

    private static void onCameraPermissionDenied(PermissionRequest callback, DialogInterface dialog, int which) {
        callback.cancel();
    }

    /**
     * Deletes any earlier capture before ImageCropUtils creates a new one, so retakes do not pile
     * up files.
     */
    void createPhotoFile() {
        if (photoFile != null && photoFile.exists()) {
            photoFile.delete();
        }

        photoFile = ImageCropUtils.takePhoto(this);
    }

    /**
     * Used once camera permission is permanently denied: it shows the rationale plus the
     * never-show text, with no button to grant access.
     */
    void showCameraPermissionDenied() {
        DialogUtils.builder(this, R.drawable.ic_photo_camera_white_36dp, R.drawable.ic_folder_white_36dp)
                .setMessage(getString(R.string.permission_camera_external_storage) + " " +
                        getString(R.string.permission_camera_external_storage_never_show))
                .show();
    }

    /**
     * Gallery counterpart of the camera rationale, with the same proceed and cancel handling.
     */
    void showGalleryPermissionRationale(PermissionRequest callback) {
        if (!isFinishing()) {
            DialogUtils.permissionBuilder(this, R.drawable.ic_folder_white_36dp)
                    .setMessage(R.string.permission_gallery)
                    .setPositiveButton(R.string.btn_continue, (dialog, which) -> onGalleryPermissionAccepted(callback, dialog, which))
                    .setNegativeButton(R.string.btn_not_now, (dialog, which) -> onGalleryPermissionDenied(callback, dialog, which))
                    .show();
        }
    }

    private static void onGalleryPermissionAccepted(PermissionRequest callback, DialogInterface dialog, int which) {
        callback.proceed();
    }

    private static void onGalleryPermissionDenied(PermissionRequest callback, DialogInterface dialog, int which) {
        callback.cancel();
    }

    void pickFromGallery() {
        ImageCropUtils.pickFromGallery(this);
    }

    void showGalleryPermissionDenied() {
        DialogUtils.builder(this, R.drawable.ic_folder_white_36dp)
                .setMessage(getString(R.string.permission_gallery) + " " +
                        getString(R.string.permission_gallery_never_show))
                .show();
    }

    /**
     * Builds the location chain: check settings and prompt if they need a change, then listen for
     * fixes, store each one in session, and look up its address. The settings result only triggers
     * the next step; observeLocation ignores it. The first address or any error leads to
     * saveProfile, which unsubscribes this chain.
     */
    void requestLocationUpdates() {
        LocationRequest request = LocationTracker.createRequest();

        Observable<String> location = locationProvider.checkLocationSettings(
                new LocationSettingsRequest.Builder()
                        .addLocationRequest(request)
                        .setAlwaysShow(true)
                        .build()
        )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(this::resolveLocationSettings)
                .flatMap(result -> observeLocation(request, result))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(session::setLocation)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(locationProvider::lookupAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

        // Results are delivered on the main thread, so onLocationSaved and onLocationError can
        // read views and show dialogs.
        locationSubscription = location.subscribe(this::onLocationSaved, this::onLocationError);
    }

    /**
     * Only RESOLUTION_REQUIRED is acted on: it opens the system dialog, whose outcome returns to
     * onActivityResult with code 205. Other status codes pass through and the chain goes on to
     * request updates.
     */
    private void resolveLocationSettings(LocationSettingsResult result) {
        final Status status = result.getStatus();

        switch (status.getStatusCode()) {
            case CommonStatusCodes.RESOLUTION_REQUIRED:
                try {
                    Timber.d("startResolutionForResult");
                    // Show the dialog by calling startResolutionForResult(), and check the result
                    // in onActivityResult().
                    status.startResolutionForResult(this, 205);
                } catch (IntentSender.SendIntentException e) {
                    Timber.w("Error opening settings activity.", e);
                }
                break;
        }
    }

    private Observable<Location> observeLocation(LocationRequest request, LocationSettingsResult result) {
        return locationProvider.requestUpdates(request);
    }

    /**
     * Stores the address and saves; saveProfile has already unsubscribed and nulled
     * locationSubscription, so later fixes are dropped.
     */
    private void onLocationSaved(String address) {
        session.setAddress(address);
        saveProfile();

        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
    }

    /**
     * A failed location or address lookup still saves the profile, only without a fresh address.
     */
    private void onLocationError(Throwable t) {
        saveProfile();
        Timber.e(t, "Failed to update location");
    }

    /**
     * Offered when location permission is permanently denied; Allow opens this app's system
     * settings page.
     */
    void showLocationNeverAskAgain() {
        if (!isFinishing()) {
            DialogUtils.builder(this).setMessage(R.string.location_never_askagain)
                    .setCancelable(true)
                    .setPositiveButton(R.string.btn_allow, this::openAppSettings)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void openAppSettings(DialogInterface d, int w) {
        DialogUtil.openAppSettings(this);
    }

    /**
     * Reached when the location settings dialog is cancelled. Stops the chain, remembers the
     * refusal, and asks again: enabling restarts requestLocationUpdates, while Not this time saves
     * without location. The dialog cannot be cancelled, so the user must choose one of the two.
     */
    protected void onLocationRejected() {
        if (locationSubscription != null && !locationSubscription.isUnsubscribed()) {
            locationSubscription.unsubscribe();
        }

        locationRejected = true;

        if (!isFinishing()) {
            DialogUtils.builder(this)
                    .setTitle(R.string.location_request_rejected)
                    .setMessage(R.string.enable_location_to_view_other_users_distance)
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_set_enable_location, this::onEnableLocationClicked)
                    .setNegativeButton(R.string.btn_not_this_time, this::onLocationNotNow)
                    .show();
        }
    }

    private void onEnableLocationClicked(DialogInterface d, int w) {
        requestLocationUpdates();
    }

    private void onLocationNotNow(DialogInterface d, int w) {
        saveProfile();
    }

    /**
     * Saves without location, the same way the Not this time button does.
     */
    void onLocationSkipped() {
        saveProfile();
    }

    /**
     * Points photoFile at the cropped file and shows it; skipping both Glide caches makes a path
     * shown before decode again instead of reusing an older bitmap.
     */
    private void loadProfileImage(Uri uri) {
        photoFile = new File(uri.getPath());

        Glide.with(this).load(uri)
                .asBitmap()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(profileImage);
    }

    /**
     * Accepts the date only when the completed years reach 17; a date 16 years and 11 months back
     * gives 16 and is rejected. The accepted date is kept as the text view's tag, which onDone
     * checks and saveProfile sends. A too-young date clears the tag and resets the text, while a
     * null date leaves the tag unchanged; both dim the icon.
     */
    @Override public void onBirthDateSelected(LocalDate date) {
        if (date != null) {
            int achievedAge = Period.between(date, LocalDate.now()).getYears();

            // users must be at least 17
            if (achievedAge >= 17) {
                birthDateValid = true;
                birthDateText.setTag(date);
                birthDateText.setError(null);
                birthDateText.setText(getString(
                        R.string.birthdate_age,
                        AgeCalculator.format(date),
                        AgeCalculator.calculateAge(date)
                ));
                activateIcon(birthDateIcon);
                return;
            } else {
                birthDateText.setTag(null);
                birthDateText.setText(getString(R.string.btn_not_set));
                SnackbarUtils.show(profileImage, R.string.minimum_age_required, Snackbar.LENGTH_LONG);
            }
        }

        birthDateValid = false;
        deactivateIcon(birthDateIcon);
    }

    /**
     * Checks the form in order (name, then birth date, then gender) and stops at the first problem
     * with an inline error.
     */
    @OnClick(R.id.btn_done) void onDone() {
        final String displayName = displayNameInput.getText().toString();
        if (TextUtils.isEmpty(displayName)) {
            displayNameInput.setError(getString(R.string.error_display_name_empty));
            return;
        } else if (displayName.length() < 2 || displayName.length() > 16) {
            birthDateText.setText(getString(R.string.btn_not_set));
            displayNameInput.setError(getString(R.string.error_display_name_length, 2, 16));
            return;
        } else if (ValidationUtils.BLANK_NAME_PATTERN.matcher(displayName).find()) {
            displayNameInput.setError(getString(R.string.error_display_name_blank));
            return;
        } else if (ValidationUtils.SPECIAL_CHARS_PATTERN.matcher(displayName).find()) {
            displayNameInput.setError(getString(R.string.error_display_name_special_characters));
            return;
        } else {
            displayNameInput.setError(null);
        }

        if (birthDateText.getTag() == null) {
            birthDateText.setError(getString(R.string.error_birth_date_empty));
            return;
        }

        // Marks both radio buttons and focuses the first; onCheckedChanged clears these errors
        // once a gender is picked.
        if (!genderSelected) {
            ((RadioButton) genderRadio.getChildAt(0)).setError(getString(R.string.error_gender_not_selected));
            genderRadio.getChildAt(0).requestFocus();

            ((RadioButton) genderRadio.getChildAt(1)).setError(getString(R.string.error_gender_not_selected));
            return;
        }

        // The progress dialog covers the whole save, including any location permission and
        // settings prompts.
        progressDialog = LoadingDialog.newInstance(getString(R.string.setting_up_profile));
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager());

        Location location = PrefsHelper.getSavedLocation(this);

        // Location is requested only when none is saved and the user has not already refused it;
        // otherwise the profile is saved at once.
        if (location == null && !locationRejected) {
            PermissionHelper.requestLocation(this);
        } else {
            saveProfile();
        }
    }

    /**
     * Reads the form, cancels any running location chain and starts the upload. Only the female
     * radio maps to FEMALE; any other checked id maps to MALE. The status goes out as the spinner
     * position in text, so position 3 becomes "3".
     */
    private void saveProfile() {
        final Gender gender = genderRadio.getCheckedRadioButtonId() == R.id.radio_female
                ? Gender.FEMALE : Gender.MALE;
        final String displayName = displayNameInput.getText().toString();
        final LocalDate birthDate = (LocalDate) birthDateText.getTag();
        final String statusIndex = "" + introSpinner.getSelectedItemPosition();
        final String deviceId = DeviceIdUtils.getDeviceId(this);

        // The three sources are zipped, so the upload starts only after each has emitted once; the
        // thumbnail is made from photoFile on an io thread.
        final Observable<RankingData.LocationResponse> locationData = LocationInfoProvider.create(this);
        final Observable<RankingData.AvatarResponse> avatarData = LocationInfoProvider.locate(this);
        final Observable<File> thumbResult = ThumbnailGenerator.thumbnail(photoFile,
                        ImageCropUtils.createThumbFile(this))
                .subscribeOn(Schedulers.io());

        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
            locationSubscription = null;
        }

        // zip produces an Observable of uploads and merge flattens it, so the subscriber receives
        // the SignUpResult itself. No observeOn is applied here, which is why both callbacks
        // switch to the UI thread with runOnUiThread.
        saveSubscription = Observable.merge(
                Observable.zip(locationData, avatarData, thumbResult,
                        (locationResponse, avatarResponse, thumbFile) ->
                                createUserObservable(gender, deviceId, displayName, statusIndex, birthDate,
                                        locationResponse, avatarResponse, thumbFile))
        ).subscribe(this::onSignUpSuccess, this::onSignUpError);
    }

    /**
     * The full image sent is the photoFile field, next to the thumbnail passed in as thumbFile.
     */
    private Observable<RankingData.SignUpResult> createUserObservable(Gender gender, String deviceId, String name, String statusIndex,
            LocalDate birthDate, RankingData.LocationResponse locationResponse,
            RankingData.AvatarResponse avatarResponse, File thumbFile) {
        return ProfileUploader.create(authToken, locationResponse, avatarResponse, gender, name, deviceId, statusIndex,
                birthDate, photoFile, thumbFile);
    }

    private class DisplayNameWatcher implements TextWatcher {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * Lights the name icon when the length enters 2 to 16 and dims it when it leaves, acting
         * only on transitions; the character patterns are checked only in onDone.
         */
        @Override public void afterTextChanged(Editable s) {
            int len = s.length();
            if (len >= 2 && len <= 16) {
                if (!displayNameValid) {
                    displayNameValid = true;
                    activateIcon(displayNameIcon);
                }
            } else if (displayNameValid) {
                displayNameValid = false;
                displayNameIcon.clearColorFilter();
                ViewCompat.setAlpha(displayNameIcon, 0.4f);
            }
        }
    }

    /**
     * Logs the sign-up, builds the local User from the response, resets cached data when the
     * last-login time differs from the stored one, stores photo entries and the session, then
     * leaves the screen on the UI thread.
     */
    private void onSignUpSuccess(RankingData.SignUpResult result) {
        Bundle params = new Bundle();
        params.putString("user_id", String.valueOf(result.user.id));
        params.putString("display_name", String.valueOf(result.user.name));
        params.putString("auth_type", authType);

        // The event records the auth method, the age computed from the returned birth date and the
        // gender, where code 1 is reported as Male and any other code as Female.
        Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod(authType)
                .putCustomAttribute("Age", AgeCalculator.calculateAgeFromString(result.user.birthDate))
                .putCustomAttribute("Gender", result.user.gender == 1 ? "Male" : "Female")
                .putCustomAttribute("Display Name", result.user.name)
                .putSuccess(true));

        User user = new User(result.user);
        // The photo uploaded with the sign-up (its stored path), which result.user does not carry yet.
        if (result.photo != null && !TextUtils.isEmpty(result.photo.body)) {
            user.setPhotoPath(result.photo.body);
        }
        user.setSettings(result.settings);
        user.setStats(result.stats);

        // stored value differs: clear cached data and remember the new one
        if (PrefsHelper.getLastLoginTime(this) != user.getLastLoginTime()) {
            RealmTransactions.clearAll();
            PrefsHelper.setLastLoginTime(this, user.getLastLoginTime());
        }

        // Skips the Realm transaction when the response carries no photo entries.
        if (result.photos.length > 0) {
            RealmTransactions.execute(realm -> savePhotos(result, realm));
        }

        session.saveSession(result.accessToken, user, result.friends);
        runOnUiThread(this::finishSetup);
    }

    /**
     * Writes each photo entry as a CounterRecord; copyToRealmOrUpdate replaces a stored record
     * with the same primary key instead of adding a second one.
     */
    static void savePhotos(RankingData.SignUpResult result, Realm realm) {
        for (RankingData.PhotoEntry entry : result.photos) {
            realm.copyToRealmOrUpdate(new CounterRecord(entry));
        }
    }

    /**
     * Runs on the UI thread: dismisses the progress dialog, opens the next screen and closes this
     * one.
     */
    private void finishSetup() {
        DialogUtils.dismiss(progressDialog);
        DialogUtil.startNextScreen(this);
        finish();
    }

    /**
     * Logs the failure, maps it to a message through getErrorMessage, and shows it on the UI
     * thread, since this callback may run on a background thread.
     */
    private void onSignUpError(Throwable t) {
        Timber.e(t, "Failed to set up profile");
        String errorMessage = ErrorMessages.getMessage(this, t, this::getErrorMessage);
        runOnUiThread(() -> showErrorMessage(errorMessage));
        runOnUiThread(this::dismissProgress);
    }

    /**
     * NOT_FOUND returns null, which showErrorMessage treats as an expired token. OUT_OF_RANGE
     * Base64-decodes the status description into the rejected-name message. Any other code gets
     * the generic bad-request text.
     */
    private String getErrorMessage(io.grpc.Status s) {
        switch (s.getCode()) {
            case NOT_FOUND:
                return null;
            case OUT_OF_RANGE:
                return getString(R.string.error_display_name_not_allowed, new String(Base64.decode(s.getDescription(), Base64.DEFAULT)));
        }

        return getString(R.string.error_bad_request);
    }

    /**
     * A null message means an expired token: a non-cancellable dialog appears instead of a
     * snackbar, and OK closes the screen. Any other message shows as a snackbar and the form stays
     * open for another try.
     */
    private void showErrorMessage(String message) {
        DialogUtils.dismiss(progressDialog);

        if (message != null) {
            Snackbar.make(profileImage, message, Snackbar.LENGTH_LONG).show();
        }

        if (message == null && !isFinishing()) {
            try {
                DialogUtils.builder(this).setMessage(R.string.error_auth_token_expired)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, this::onTokenExpiredConfirmed)
                        .show();
            } catch (Exception ignored) {
            }
        }
    }

    private void onTokenExpiredConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void dismissProgress() {
        DialogUtils.dismiss(progressDialog);
    }

    /**
     * Highlighted state: full opacity and the accent tint.
     */
    private void activateIcon(ImageView icon) {
        if (icon != null) {
            ViewCompat.setAlpha(icon, 1);
            icon.setColorFilter(accentColor);
        }
    }

    /**
     * Dimmed state: 40% opacity and no tint, the same look the name watcher uses.
     */
    private void deactivateIcon(ImageView icon) {
        if (icon != null) {
            ViewCompat.setAlpha(icon, 0.4f);
            icon.clearColorFilter();
        }
    }
}
