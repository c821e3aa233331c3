package com.valneza.ui.main.valneza;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valneza.R;

import java.text.NumberFormat;

/**
 * The control bar over a live call: the hearts left, a gift button, a store button and the hang-up
 * button.
 */
public class ValnezaControlView extends LinearLayout {

    public interface ValnezaControlListener {
        /**
         * Whether the call may be left now; userLeaving is true when the user asked to leave.
         */
        boolean canLeave(boolean userLeaving);

        void onStorePressed();

        void onGiftPressed();

        /** The user hung up, and canLeave allowed it. */
        void onHangupPressed();
    }

    private final TextView pointsText;
    private ValnezaControlListener listener;

    public ValnezaControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.valneza_control_view, this, true);
        pointsText = findViewById(R.id.points_text);
        findViewById(R.id.gift_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onGiftPressed();
            }
        });
        findViewById(R.id.store_button).setOnClickListener(v -> {
            if (listener != null) {
                listener.onStorePressed();
            }
        });
        findViewById(R.id.hangup_button).setOnClickListener(v -> {
            if (listener != null && listener.canLeave(true)) {
                listener.onHangupPressed();
            }
        });
    }

    public void setListener(ValnezaControlListener listener) {
        this.listener = listener;
    }

    /** The hearts left, e.g. "1,200". */
    public void setPoints(int points) {
        pointsText.setText(NumberFormat.getInstance().format(points));
    }

    /** Shows the bar when hidden and hides it when shown. */
    public void toggle() {
        setVisibility(getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }
}
