/*
 * Robolectric tests of SetupProfileActivity. Some check the form on its own: the minimum age on
 * the birth date, the order in which Done validates its fields, and the female-gender dialog.
 * Others run a whole sign-up against the server from ServerTestBase and check both its success and
 * its refusals. open builds the screen with the intent extras LoginActivity would send. newKey
 * leaves a fresh key on the server the way a first sign-in does. submit fills the form and taps
 * Done. Tests that reach the server first supply a location, either through the shadow
 * LocationManager or through PrefsHelper.saveLocation.
 */
package com.valneza.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;
import com.valneza.backend.proto.ranking.messages.RankingData.LocationResponse;
import com.valneza.data.model.realm.CounterRecord;
import com.valneza.data.model.realm.User;
import com.valneza.observable.request.RequestLoader;
import com.valneza.observable.request.UserFetchRequest;
import com.valneza.testing.ServerTestBase;
import com.valneza.ui.main.MainActivity;
import com.valneza.util.PrefsHelper;
import com.yalantis.ucrop.UCrop;

import io.grpc.Status;
import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static com.valneza.testing.Ui.await;
import static com.valneza.testing.Ui.idle;
import static com.valneza.testing.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up form's checks, then the sign-up against the backend stand-in and its refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupProfileActivityTest extends ServerTestBase {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** The screen as LoginActivity starts it for the key; a null key leaves the extras out. */
    private SetupProfileActivity open(String key) {
        // With a null key the intent carries neither "auth" nor "type", which is the case the
        // closing test needs.
        Intent intent = new Intent(app, SetupProfileActivity.class);
        if (key != null) {
            intent.putExtra("auth", key).putExtra("type", "device");
        }
        ActivityController<SetupProfileActivity> controller = Robolectric.buildActivity(SetupProfileActivity.class, intent);
        // The theme is set on the instance before setup() runs onCreate, so it is already in place
        // when the layout inflates.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        return controller.setup().get();
    }

    /** A key the server holds for a sign-up, as LoginActivity leaves it: its signUp answered NOT_FOUND. */
    private static String newKey() {
        // System.nanoTime makes each key unique, so tests that share one server never collide on
        // an account.
        String key = "key-" + System.nanoTime();
        try {
            // Blocks on the RxJava query. Its gRPC failure surfaces as a RuntimeException, and
            // Status.fromThrowable digs the status code out of the cause chain.
            RequestLoader.create(new LocationResponse(), "device", key).toBlocking().single();
            fail("a new key has no account");
        } catch (RuntimeException e) {
            assertEquals(Status.Code.NOT_FOUND, Status.fromThrowable(e).getCode());
        }
        return key;
    }

    private static Location here() {
        // Fixed coordinates, so the server-side address can later be checked as "37.5000,
        // 127.0000".
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /** Fills in name, birth date and gender and taps Done. */
    private static void submit(SetupProfileActivity activity, String name) throws Exception {
        activity.displayNameInput.setText(name);
        // Calls the picker's callback directly, skipping the date dialog.
        activity.onBirthDateSelected(LocalDate.of(1995, 5, 5));
        activity.genderRadio.check(R.id.radio_male);
        tap(activity.findViewById(R.id.btn_done));
    }

    private static String snackbar(Activity activity) {
        // Looks up the design library's snackbar text view. The helper returns null when no
        // snackbar is showing.
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void withoutTheSignInExtrasTheScreenCloses() {
        // With the sign-in extras missing, the screen finishes during creation.
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void birthDateNeedsTheMinimumAge() {
        // "key-1" never reaches the server, because this test only exercises the local checks.
        SetupProfileActivity activity = open("key-1");
        TextView birthDate = activity.findViewById(R.id.birth_date_text);

        // A date exactly 16 years back is refused. The label keeps "Not set" and no date is kept
        // in the tag.
        activity.onBirthDateSelected(LocalDate.now().minusYears(16));
        assertEquals("Not set", birthDate.getText().toString());
        assertNull(birthDate.getTag());
        // The snackbar is only checked after idle().
        idle();
        assertEquals(activity.getString(R.string.minimum_age_required), snackbar(activity));

        // The extra day keeps the computed age at 20 however the birthday boundary falls. The
        // accepted date is kept as the view's tag, and the label ends with the age.
        LocalDate adult = LocalDate.now().minusYears(20).minusDays(1);
        activity.onBirthDateSelected(adult);
        assertEquals(adult, birthDate.getTag());
        assertTrue(birthDate.getText().toString().endsWith("(20)"));

        // A later refused date also clears an earlier accepted one, so the tag goes back to null.
        activity.onBirthDateSelected(LocalDate.now().minusYears(16));
        assertNull(birthDate.getTag());
    }

    @Test
    public void doneChecksTheNameThenTheBirthDateThenTheGender() throws Exception {
        SetupProfileActivity activity = open("key-1");
        EditText name = activity.findViewById(R.id.display_name_input);
        TextView birthDate = activity.findViewById(R.id.birth_date_text);

        // An empty name is the first check Done makes.
        tap(activity.findViewById(R.id.btn_done));
        assertEquals("Enter a display name", name.getError().toString());

        name.setText("A");
        // One character is below the 2-to-16 range.
        tap(activity.findViewById(R.id.btn_done));
        assertEquals("The name must be 2 to 16 characters long.", name.getError().toString());

        // A leading space and a '$' are both refused. Only the presence of an error is checked,
        // not its wording.
        name.setText(" Anna");
        tap(activity.findViewById(R.id.btn_done));
        assertNotNull(name.getError());

        name.setText("Anna$");
        tap(activity.findViewById(R.id.btn_done));
        assertNotNull(name.getError());

        name.setText("Anna");
        tap(activity.findViewById(R.id.btn_done));
        // A valid name clears its error, and the check moves on to the birth date.
        assertNull(name.getError());
        assertEquals("Enter your birth date", birthDate.getError().toString());

        activity.onBirthDateSelected(LocalDate.now().minusYears(25));
        tap(activity.findViewById(R.id.btn_done));
        RadioGroup gender = activity.findViewById(R.id.gender_radio);
        // RadioGroup has no setError of its own, so the gender error is read from its first
        // RadioButton.
        assertEquals("Select your gender", ((android.widget.RadioButton) gender.getChildAt(0)).getError().toString());
    }

    @Test
    public void choosingFemaleWarnsOnce() {
        SetupProfileActivity activity = open("key-1");
        RadioGroup gender = activity.findViewById(R.id.gender_radio);

        // Checking female raises an AlertDialog once the queued work runs in idle().
        gender.check(R.id.radio_female);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.gender_warning_female),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aNewUserSignsUpWithAPhotoAndLandsOnTheMainScreen() throws Exception {
        // Granting these up front lets the camera, storage and location steps go ahead without
        // permission prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An enabled network provider with a last known location lets the screen read here()
        // without a live fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here());
        SetupProfileActivity activity = open(newKey());
        ShadowActivity screen = shadowOf(activity);

        // Chooser item 0 starts the camera intent, which is read back from the activity's queue.
        activity.onItemClick(0);
        Intent camera = screen.getNextStartedActivity();
        // No camera app runs, so the test writes a 64×64 PNG into photoFile itself.
        try (FileOutputStream out = new FileOutputStream(activity.photoFile)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Handing RESULT_OK back for the camera makes the screen start the UCrop intent next.
        screen.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = screen.getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Copies the photo to the crop's output URI, where a finished crop would leave it.
        Files.copy(activity.photoFile.toPath(), new File(cropped.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        activity.onActivityResult(1583, Activity.RESULT_CANCELED, null); // a gallery pick given up
        // Spinner position 2 is expected back as the status message "2", both locally and on the
        // server.
        activity.introSpinner.setSelection(2);
        submit(activity, "Anna");

        // The sign-up runs asynchronously, so the test waits until the screen finishes.
        await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        User user = app.repository.getUser();
        assertEquals("Anna", user.getName());
        assertTrue(user.getPhotoPath().endsWith("-profile.jpg"));
        // Fetches the same user from the server, to compare what was uploaded with what was saved
        // locally.
        User held = UserFetchRequest.create(user.getId()).toBlocking().single();
        assertEquals("Anna", held.getName());
        assertEquals(user.getPhotoPath(), held.getPhotoPath());
        assertEquals("37.5000, 127.0000", held.getAddress());
        assertEquals("2", user.getStatusMessage());
        assertEquals("2", held.getStatusMessage());
        // The same CounterRecord value that a sign-in to a known account leaves.
        assertEquals(3, Realm.getDefaultInstance().where(CounterRecord.class).equalTo("item", 1).findFirst().getCount());
    }

    @Test
    public void anExpiredKeyStopsWithTheExpiredDialog() throws Exception {
        // A saved location stands in for the LocationManager setup used in the photo test.
        PrefsHelper.saveLocation(app, here());
        // This key never went through newKey, so the server holds nothing for it. The test expects
        // the expired-token dialog.
        SetupProfileActivity activity = open("key-unknown");
        submit(activity, "Anna");

        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_auth_token_expired),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog finishes the screen and leaves no session.
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
        assertTrue(app.repository.isLoggedOut());
    }

    @Test
    public void aRejectedNameStopsWithItsMessage() throws Exception {
        PrefsHelper.saveLocation(app, here());
        SetupProfileActivity activity = open(newKey());
        // The name is typed as "Admin", but the expected message quotes it in lower case as
        // "admin".
        submit(activity, "Admin");

        await(() -> activity.getString(R.string.error_display_name_not_allowed, "admin").equals(snackbar(activity)));
        assertTrue(app.repository.isLoggedOut());
    }
}
