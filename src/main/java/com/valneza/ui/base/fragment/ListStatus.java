package com.valneza.ui.base.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valneza.R;
import com.valneza.util.ErrorMessages;

/**
 * The progress bar (R.id.progress) and message line (R.id.empty_title) of a list page loaded from
 * the server: the progress while loading, then the empty text or the failure with "tap to retry".
 * A tap on the line loads again.
 */
public final class ListStatus {

    private final ProgressBar progress;
    private final TextView messageText;

    public ListStatus(View page, Runnable reload) {
        progress = (ProgressBar) page.findViewById(R.id.progress);
        messageText = (TextView) page.findViewById(R.id.empty_title);
        messageText.setOnClickListener(v -> reload.run());
    }

    public void showLoading() {
        progress.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.GONE);
    }

    /** The page's rows are in; an empty page shows emptyText. */
    public void showLoaded(boolean empty, int emptyText) {
        progress.setVisibility(View.GONE);
        if (empty) {
            messageText.setText(emptyText);
            messageText.setVisibility(View.VISIBLE);
        }
    }

    public void showError(Throwable e) {
        progress.setVisibility(View.GONE);
        messageText.setText(ErrorMessages.getRetryMessage(messageText.getContext(), e));
        messageText.setVisibility(View.VISIBLE);
    }
}
