/*
 * Wires the views and click handlers of SetupProfileActivity from a root view and undoes that
 * wiring in unbind. The constructor assigns each bound field and attaches listeners that forward
 * to onProfileClick, onBirthDateClick and onDone. unbind clears those fields and listeners and can
 * run only once, because it drops its reference to the activity first.
 */
package com.valneza.ui.login;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

public class SetupProfileActivity_ViewBinding implements Unbinder {
  private SetupProfileActivity target;

  /**
   * Views that received click listeners, kept so unbind can remove them; the done button has no
   * field on the activity, so this is its only reference.
   */
  private View profileImageView;
  private View birthDateView;
  private View doneButtonView;

  /**
   * Every lookup is required, so a layout missing any of these ids fails here instead of leaving a
   * null field. The profile image and birth date views serve as both a bound field and a click
   * target.
   */
  public SetupProfileActivity_ViewBinding(SetupProfileActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.profile_image, "field 'profileImage' and method 'onProfileClick'");
    target.profileImage = Utils.castView(view, R.id.profile_image, "field 'profileImage'", ImageView.class);
    profileImageView = view;
    // The debouncing listener ignores rapid repeat clicks, so a quick double tap does not open the
    // picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onProfileClick();
      }
    });
    target.genderIcon = Utils.findRequiredViewAsType(source, R.id.gender_icon, "field 'genderIcon'", ImageView.class);
    target.displayNameIcon = Utils.findRequiredViewAsType(source, R.id.display_name_icon, "field 'displayNameIcon'", ImageView.class);
    target.birthDateIcon = Utils.findRequiredViewAsType(source, R.id.birthdate_icon, "field 'birthDateIcon'", ImageView.class);
    target.agreementText = Utils.findRequiredViewAsType(source, R.id.agreement, "field 'agreementText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.birth_date_text, "field 'birthDateText' and method 'onBirthDateClick'");
    target.birthDateText = Utils.castView(view, R.id.birth_date_text, "field 'birthDateText'", TextView.class);
    birthDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onBirthDateClick();
      }
    });
    target.displayNameInput = Utils.findRequiredViewAsType(source, R.id.display_name_input, "field 'displayNameInput'", EditText.class);
    target.introSpinner = Utils.findRequiredViewAsType(source, R.id.intro_spinner, "field 'introSpinner'", Spinner.class);
    target.genderRadio = Utils.findRequiredViewAsType(source, R.id.gender_radio, "field 'genderRadio'", RadioGroup.class);
    // Only a click handler is bound here; the activity keeps no field for the done button.
    view = Utils.findRequiredView(source, R.id.btn_done, "method 'onDone'");
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onDone();
      }
    });
  }

  /**
   * Clears target first so a second call throws IllegalStateException, then nulls the activity's
   * view fields and detaches the three click listeners.
   */
  @Override
  public void unbind() {
    SetupProfileActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.toolbar = null;
    target.profileImage = null;
    target.genderIcon = null;
    target.displayNameIcon = null;
    target.birthDateIcon = null;
    target.agreementText = null;
    target.birthDateText = null;
    target.displayNameInput = null;
    target.introSpinner = null;
    target.genderRadio = null;

    profileImageView.setOnClickListener(null);
    profileImageView = null;
    birthDateView.setOnClickListener(null);
    birthDateView = null;
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
  }
}
