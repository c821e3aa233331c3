package com.valneza.util;

import android.text.TextUtils;

import org.threeten.bp.LocalDate;
import org.threeten.bp.Period;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;
import org.threeten.bp.format.FormatStyle;

/**
 * Ages in whole years from a birth date, and the birth date as shown beside the age.
 */
public final class AgeCalculator {

    private AgeCalculator() {
    }

    /**
     * Completed years between the birth date and today.
     */
    public static int calculateAge(LocalDate birthDate) {
        return Period.between(birthDate, LocalDate.now()).getYears();
    }

    /**
     * Age from an ISO date (yyyy-MM-dd); 0 when the text is empty or not a date.
     */
    public static int calculateAgeFromString(String birthDate) {
        if (TextUtils.isEmpty(birthDate)) {
            return 0;
        }
        try {
            return calculateAge(LocalDate.parse(birthDate));
        } catch (DateTimeParseException e) {
            return 0;
        }
    }

    /**
     * The date in the device's long localized form, e.g. "March 4, 1995".
     */
    public static String format(LocalDate date) {
        return date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
    }
}
