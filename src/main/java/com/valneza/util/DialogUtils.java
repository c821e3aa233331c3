package com.valneza.util;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valneza.R;

/**
 * The app's alert dialogs: an AlertDialog builder in the app's dialog theme, with a header strip
 * of icons when icons are given.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * A builder whose title is the row of icons, e.g. builder(ctx, R.drawable.ic_heart_white_36dp).
     * With no icons the title is left to the caller.
     */
    public static AlertDialog.Builder builder(Context context, int... icons) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_App_AlertDialog);
        if (icons != null && icons.length > 0) {
            builder.setCustomTitle(createHeader(context, icons));
        }
        return builder;
    }

    /**
     * A permission rationale. It cannot be cancelled, so the pending request always gets its
     * answer from one of the two buttons.
     */
    public static AlertDialog.Builder permissionBuilder(Context context, int... icons) {
        return builder(context, icons).setCancelable(false);
    }

    /**
     * Null-safe, and allows state loss, so it may run from a callback after the host has saved
     * its state.
     */
    public static void dismiss(DialogFragment dialog) {
        if (dialog != null && dialog.getFragmentManager() != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private static LinearLayout createHeader(Context context, int[] icons) {
        LinearLayout header = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.dialog_icon_header, null, false);
        int size = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_icon_size);
        int gap = context.getResources().getDimensionPixelSize(R.dimen.dialog_header_icon_gap);
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(icons[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            if (i > 0) {
                params.leftMargin = gap;
            }
            header.addView(icon, params);
        }
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }
}
