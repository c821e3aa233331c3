package com.valneza.util;

import java.util.regex.Pattern;

/**
 * Display-name rules. A name is refused when either pattern finds a match in it.
 */
public final class ValidationUtils {

    /** Leading or trailing whitespace, or two whitespace characters in a row. */
    public static final Pattern BLANK_NAME_PATTERN = Pattern.compile("^\\s|\\s$|\\s\\s");

    /** Anything but letters, digits, spaces, '_', '.' and '-'. */
    public static final Pattern SPECIAL_CHARS_PATTERN = Pattern.compile("[^\\p{L}\\p{N} _.\\-]");

    private ValidationUtils() {
    }
}
