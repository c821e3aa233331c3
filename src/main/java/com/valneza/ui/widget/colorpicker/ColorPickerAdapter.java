/*
 * Shows the profile colours as tappable round swatches in a RecyclerView and keeps one swatch
 * selected. The constructor loads the colour array and selects the first entry that matches the
 * given hex text, ignoring case. It also turns the 48dp swatch and 3dp ring sizes into pixels.
 * Each view holder handles its own taps. A tap moves selectedIndex, rebinds the old and new cells
 * so the ring moves, and then calls the listener.
 */
package com.valneza.ui.widget.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valneza.R;

/**
 * Round swatches of the profile colors (R.array.profile_colors, "#RRGGBB"). The color given at
 * construction starts selected; tapping a swatch selects it and reports its index and hex text.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.SwatchViewHolder> {

    public interface OnColorSelectedListener {
        void onColorSelected(int which, String color);
    }

    public final String[] colors;
    private final int swatchSize;
    private final int ringWidth;
    /**
     * Stays -1 when no entry matches, for example when the given color is null or in another form
     * such as "#AARRGGBB".
     */
    private int selectedIndex = -1;
    private OnColorSelectedListener listener;

    public ColorPickerAdapter(Context context, String color) {
        colors = context.getResources().getStringArray(R.array.profile_colors);
        for (int i = 0; i < colors.length; i++) {
            // Only the first matching entry is selected if the array repeats a colour.
            if (colors[i].equalsIgnoreCase(color)) {
                selectedIndex = i;
                break;
            }
        }
        // Rounded to whole pixels, so at density 2.0 the swatch is 96px and the ring is 6px.
        swatchSize = dp(context, 48);
        ringWidth = dp(context, 3);
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public int getColorCount() {
        return colors.length;
    }

    /**
     * -1 when the starting color is not one of the choices and nothing was tapped yet.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public SwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView swatch = new ImageView(parent.getContext());
        swatch.setLayoutParams(new FrameLayout.LayoutParams(swatchSize, swatchSize,
                Gravity.CENTER));
        cell.addView(swatch);
        return new SwatchViewHolder(cell, swatch);
    }

    @Override
    public void onBindViewHolder(SwatchViewHolder holder, int position) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // Each array entry must be text that Color.parseColor accepts, or binding throws
        // IllegalArgumentException.
        circle.setColor(Color.parseColor(colors[position]));
        // The chosen swatch gets a dark ring.
        if (position == selectedIndex) {
            circle.setStroke(ringWidth, 0xFF444444);
        }
        holder.swatch.setImageDrawable(circle);
        // The hex text doubles as the accessibility label.
        holder.swatch.setContentDescription(colors[position]);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    /**
     * Not static, so a tap can read and change the adapter's selectedIndex, listener and notify
     * methods.
     */
    final class SwatchViewHolder extends RecyclerView.ViewHolder {
        final ImageView swatch;

        SwatchViewHolder(FrameLayout cell, ImageView swatch) {
            super(cell);
            this.swatch = swatch;
            // Wired once per holder; the position is read at tap time, so a recycled holder
            // reports its current row.
            cell.setOnClickListener(v -> onClick());
        }

        private void onClick() {
            int position = getAdapterPosition();
            // NO_POSITION means the holder has no row right now (e.g. it is being removed), so the
            // tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selectedIndex;
            selectedIndex = position;
            // With previous at -1 there is no old ring to clear. Tapping the chosen swatch again
            // notifies the same row twice, and the listener still fires.
            if (previous >= 0) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(position);
            if (listener != null) {
                listener.onColorSelected(position, colors[position]);
            }
        }
    }
}
