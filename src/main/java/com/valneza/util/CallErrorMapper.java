package com.valneza.util;

import android.support.annotation.StringRes;

import com.valneza.R;

/**
 * The text for a call's outcome code, the negative codes a call record carries as its content
 * (as MessageCallView shows them): -1 missed, -2 cancelled, -3 no answer, -4 line busy,
 * -5 rejected. Any other code reads as unknown.
 */
public final class CallErrorMapper {

    private CallErrorMapper() {
    }

    @StringRes
    public static int getErrorResId(int status) {
        switch (status) {
            case -1:
                return R.string.missed_call;
            case -2:
                return R.string.call_cancelled;
            case -3:
                return R.string.no_answer;
            case -4:
                return R.string.line_is_busy;
            case -5:
                return R.string.call_rejected;
            default:
                return R.string.unknown;
        }
    }
}
