/*
 * Connects MoreFragment's annotated fields and click methods to the views in its inflated layout,
 * and undoes this in unbind. The constructor looks up each view by id, casts it to the field's
 * type and installs click listeners that call the fragment's handler methods. Views that carry a
 * click listener are also kept in fields here, so unbind can detach their listeners after nulling
 * the fragment's view fields. unbind may run only once per binding.
 */
package com.valneza.ui.main.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valneza.R;

public class MoreFragment_ViewBinding implements Unbinder {
    private MoreFragment target;
    private View storeView;
    private View exchangeView;
    private View settingsView;
    private View profileHolderView;
    private View attendanceHolderView;
    private View appMoreHolderView;

    public MoreFragment_ViewBinding(MoreFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is missing from the layout. The description string
        // names both the field and the click method, so the error message says which annotation
        // failed.
        view = Utils.findRequiredView(source, R.id.store, "field 'storeText' and method 'onStoreClick'");
        target.storeText = Utils.castView(view, R.id.store, "field 'storeText'", TextView.class);
        storeView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so
        // a quick double tap calls the handler only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onStoreClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.exchange, "field 'exchangeText' and method 'onExchangeClick'");
        target.exchangeText = Utils.castView(view, R.id.exchange, "field 'exchangeText'", TextView.class);
        exchangeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onExchangeClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.settings, "field 'settingsText' and method 'onSettingsClick'");
        target.settingsText = Utils.castView(view, R.id.settings, "field 'settingsText'", TextView.class);
        settingsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSettingsClick();
            }
        });
        // These views have no click handler, so they are only looked up and cast, and no reference
        // is kept in this class.
        target.profileImage = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImage'", ImageView.class);
        target.displayName = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'displayName'", TextView.class);
        target.statusMessage = Utils.findRequiredViewAsType(source, R.id.status_message, "field 'statusMessage'", TextView.class);
        target.attendanceMessage = Utils.findRequiredViewAsType(source, R.id.attendance_message, "field 'attendanceMessage'", TextView.class);
        // The holder views have no field in the fragment; they are kept here only so unbind can
        // remove their listeners.
        profileHolderView = Utils.findRequiredView(source, R.id.profile_holder, "method 'onProfileClick'");
        profileHolderView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onProfileClick();
            }
        });
        attendanceHolderView = Utils.findRequiredView(source, R.id.attendance_holder, "method 'onAttendanceClick'");
        attendanceHolderView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onAttendanceClick();
            }
        });
        appMoreHolderView = Utils.findRequiredView(source, R.id.app_more_holder, "method 'onVotoxClick'");
        appMoreHolderView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onVotoxClick();
            }
        });
    }

    @Override
    public void unbind() {
        MoreFragment target = this.target;
        // A null target means unbind has already run, so a second call fails loudly.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared first, so a later unbind hits the check above.
        this.target = null;

        target.storeText = null;
        target.exchangeText = null;
        target.settingsText = null;
        target.profileImage = null;
        target.displayName = null;
        target.statusMessage = null;
        target.attendanceMessage = null;

        // Removing the listeners drops the anonymous classes that hold the fragment, so the views
        // no longer keep it reachable.
        storeView.setOnClickListener(null);
        storeView = null;
        exchangeView.setOnClickListener(null);
        exchangeView = null;
        settingsView.setOnClickListener(null);
        settingsView = null;
        profileHolderView.setOnClickListener(null);
        profileHolderView = null;
        attendanceHolderView.setOnClickListener(null);
        attendanceHolderView = null;
        appMoreHolderView.setOnClickListener(null);
        appMoreHolderView = null;
    }
}
