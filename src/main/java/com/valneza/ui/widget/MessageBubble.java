/*
 * Drives two independent bubbles, each a container view plus its text view, and hides both at
 * construction. Showing a message sets the text, makes the bubble fully opaque and visible, and
 * posts that bubble's own hide runnable after SHOW_MS on a main-looper Handler. The hide animates
 * alpha to 0 over FADE_MS, then sets GONE and puts alpha back to 1. clear() cancels everything
 * pending for both bubbles.
 */
package com.valneza.ui.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * The two speech bubbles over a live call: the other side's (incoming) and one's own (outgoing).
 * A message shows in its bubble for a few seconds, then the bubble fades away.
 */
public class MessageBubble {

    private static final long SHOW_MS = 4000;
    private static final long FADE_MS = 300;

    private final View incomingBubble;
    private final TextView incomingText;
    private final View outgoingBubble;
    private final TextView outgoingText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each bubble has one Runnable kept in a field, so removeCallbacks can find that same instance
     * and cancel it.
     */
    private final Runnable hideIncoming;
    private final Runnable hideOutgoing;

    public MessageBubble(View incomingBubble, TextView incomingText, View outgoingBubble, TextView outgoingText) {
        this.incomingBubble = incomingBubble;
        this.incomingText = incomingText;
        this.outgoingBubble = outgoingBubble;
        this.outgoingText = outgoingText;
        this.hideIncoming = () -> fadeOut(incomingBubble);
        this.hideOutgoing = () -> fadeOut(outgoingBubble);
        incomingBubble.setVisibility(View.GONE);
        outgoingBubble.setVisibility(View.GONE);
    }

    public void showIncoming(CharSequence message) {
        show(incomingBubble, incomingText, message, hideIncoming);
    }

    public void showOutgoing(CharSequence message) {
        show(outgoingBubble, outgoingText, message, hideOutgoing);
    }

    /** Hides both bubbles at once and drops pending fades. */
    public void clear() {
        // A null token removes every pending hide for both bubbles.
        handler.removeCallbacksAndMessages(null);
        incomingBubble.animate().cancel();
        outgoingBubble.animate().cancel();
        incomingBubble.setVisibility(View.GONE);
        outgoingBubble.setVisibility(View.GONE);
    }

    private void show(View bubble, TextView text, CharSequence message, Runnable hide) {
        // A new message restarts its bubble's timer. The old hide is dropped and any running fade
        // is cancelled, so a message that arrives mid-fade shows at full alpha for the whole 4000
        // ms.
        handler.removeCallbacks(hide);
        bubble.animate().cancel();
        text.setText(message);
        bubble.setAlpha(1f);
        bubble.setVisibility(View.VISIBLE);
        handler.postDelayed(hide, SHOW_MS);
    }

    private static void fadeOut(View bubble) {
        bubble.animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            bubble.setVisibility(View.GONE);
            bubble.setAlpha(1f);
        });
    }
}
