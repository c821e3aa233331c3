package com.valneza.ui.login;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valneza.App;
import com.valneza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up form's checks, before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupProfileActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() throws Exception {
        java.lang.reflect.Field enabled = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    private SetupProfileActivity open(boolean withExtras) {
        Intent intent = new Intent(app, SetupProfileActivity.class);
        if (withExtras) {
            intent.putExtra("auth", "key-1").putExtra("type", "device");
        }
        ActivityController<SetupProfileActivity> controller = Robolectric.buildActivity(SetupProfileActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        return controller.setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap through ButterKnife's debouncing listener, which takes one tap per frame. */
    private static void tap(android.view.View view) {
        view.performClick();
        idle();
    }

    @Test
    public void withoutTheSignInExtrasTheScreenCloses() {
        assertTrue(open(false).isFinishing());
    }

    @Test
    public void birthDateNeedsTheMinimumAge() {
        SetupProfileActivity activity = open(true);
        TextView birthDate = activity.findViewById(R.id.birth_date_text);

        activity.onBirthDateSelected(LocalDate.now().minusYears(16));
        assertEquals("Not set", birthDate.getText().toString());
        assertNull(birthDate.getTag());

        LocalDate adult = LocalDate.now().minusYears(20).minusDays(1);
        activity.onBirthDateSelected(adult);
        assertEquals(adult, birthDate.getTag());
        assertTrue(birthDate.getText().toString().endsWith("(20)"));
    }

    @Test
    public void doneChecksTheNameThenTheBirthDateThenTheGender() {
        SetupProfileActivity activity = open(true);
        EditText name = activity.findViewById(R.id.display_name_input);
        TextView birthDate = activity.findViewById(R.id.birth_date_text);

        tap(activity.findViewById(R.id.btn_done));
        assertEquals("Enter a display name", name.getError().toString());

        name.setText("A");
        tap(activity.findViewById(R.id.btn_done));
        assertEquals("The name must be 2 to 16 characters long.", name.getError().toString());

        name.setText(" Anna");
        tap(activity.findViewById(R.id.btn_done));
        assertNotNull(name.getError());

        name.setText("Anna$");
        tap(activity.findViewById(R.id.btn_done));
        assertNotNull(name.getError());

        name.setText("Anna");
        tap(activity.findViewById(R.id.btn_done));
        assertNull(name.getError());
        assertEquals("Enter your birth date", birthDate.getError().toString());

        activity.onBirthDateSelected(LocalDate.now().minusYears(25));
        tap(activity.findViewById(R.id.btn_done));
        RadioGroup gender = activity.findViewById(R.id.gender_radio);
        assertEquals("Select your gender", ((android.widget.RadioButton) gender.getChildAt(0)).getError().toString());
    }

    @Test
    public void choosingFemaleWarnsOnce() {
        SetupProfileActivity activity = open(true);
        RadioGroup gender = activity.findViewById(R.id.gender_radio);

        gender.check(R.id.radio_female);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.gender_warning_female),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
