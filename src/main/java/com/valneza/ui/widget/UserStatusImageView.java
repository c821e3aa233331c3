/*
 * Shows a round avatar with a coloured presence dot drawn over it, and only online and away users
 * get a dot. setUserStatus stores the raw status and invalidates the view. onDraw first draws the
 * avatar through the superclass. It then maps the status through UserUtils.getPresence and, for
 * online or away, paints a white ring and then the coloured dot.
 */
package com.valneza.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.valneza.R;
import com.valneza.data.model.type.UserUtils;

/**
 * A round avatar with a dot at its lower right for the user's presence: green online, amber
 * away, none offline.
 */
public class UserStatusImageView extends RoundImageView {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts as OFFLINE, so a view whose status was never set draws no dot.
     */
    private int status = UserUtils.OFFLINE;

    public UserStatusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserStatusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setColor(Color.WHITE);
    }

    public void setUserStatus(int status) {
        this.status = status;
        // Stores the status only; the presence is worked out again in each onDraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int presence = UserUtils.getPresence(status);
        // Any presence other than these two, offline included, leaves just the avatar.
        if (presence != UserUtils.ONLINE && presence != UserUtils.AWAY) {
            return;
        }
        dotPaint.setColor(ContextCompat.getColor(getContext(),
                presence == UserUtils.ONLINE ? R.color.status_online : R.color.status_away));
        float size = Math.min(getWidth(), getHeight());
        // The dot radius is a tenth of the shorter side, e.g. 10px on a 100x100 view.
        float r = size * 0.1f;
        // on the circle's edge at 45 degrees below the horizontal
        float offset = (float) (size / 2f * Math.cos(Math.PI / 4));
        float cx = getWidth() / 2f + offset;
        float cy = getHeight() / 2f + offset;
        // The white circle is 1.3 times the dot's radius (13px for a 10px dot) and is drawn first,
        // so it shows as a border around the dot.
        canvas.drawCircle(cx, cy, r * 1.3f, ringPaint);
        canvas.drawCircle(cx, cy, r, dotPaint);
    }
}
