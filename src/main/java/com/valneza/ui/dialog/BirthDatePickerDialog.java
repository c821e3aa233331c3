package com.valneza.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.valneza.R;

import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;

/**
 * Picks a birth date, at the latest today. It opens on the date 20 years ago; the listener (or
 * else the host activity, when it is a BirthDatePickerListener) hears the date set.
 */
public class BirthDatePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface BirthDatePickerListener {
        void onBirthDateSelected(LocalDate date);
    }

    private static final int DEFAULT_AGE = 20;

    private BirthDatePickerListener listener;

    public void setListener(BirthDatePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LocalDate start = LocalDate.now().minusYears(DEFAULT_AGE);
        // DatePicker months run 0..11
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.Theme_App_AlertDialog, this,
                start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        dialog.getDatePicker().setMaxDate(LocalDate.now().atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli() + DateUtils.DAY_IN_MILLIS - 1);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        BirthDatePickerListener target = listener;
        if (target == null && getActivity() instanceof BirthDatePickerListener) {
            target = (BirthDatePickerListener) getActivity();
        }
        if (target != null) {
            target.onBirthDateSelected(LocalDate.of(year, month + 1, dayOfMonth));
        }
    }
}
