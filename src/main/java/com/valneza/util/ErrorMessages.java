package com.valneza.util;

import android.content.Context;

import com.valneza.R;

import io.grpc.Status;

import rx.functions.Func1;

/**
 * Turns a failed server call into the text shown for it.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * A failure to reach the server (UNAVAILABLE, DEADLINE_EXCEEDED) gives the network text. Any
     * other failure is handed to messageFor as its gRPC status (UNKNOWN for an error that is not a
     * gRPC one), and its answer is returned as is, null included.
     */
    public static String getMessage(Context context, Throwable error, Func1<Status, String> messageFor) {
        Status status = Status.fromThrowable(error);
        switch (status.getCode()) {
            case UNAVAILABLE:
            case DEADLINE_EXCEEDED:
                return context.getString(R.string.error_network);
            default:
                return messageFor.call(status);
        }
    }

    /**
     * The network text, or the unknown-error text for any other failure.
     */
    public static String getMessage(Context context, Throwable error) {
        return getMessage(context, error, status -> context.getString(R.string.error_unknown));
    }

    /**
     * getMessage(context, error) with "tap to retry" below it.
     */
    public static String getRetryMessage(Context context, Throwable error) {
        return context.getString(R.string.tap_to_retry, getMessage(context, error));
    }
}
