package com.valneza.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Endless ripple: each layer grows from its size to scale times it while fading out, the layers
 * one after another so the rings follow each other.
 */
public final class RippleAnimator {

    private RippleAnimator() {
    }

    /**
     * factor's size is the deceleration of each ring; its sign is the order the rings start in:
     * positive from the first layer, negative from the last. The animations stop when a layer is
     * detached from its window.
     */
    public static void start(List<View> layers, float scale, int durationMs, float factor) {
        if (layers == null || layers.isEmpty()) {
            return;
        }
        List<View> ordered = new ArrayList<>(layers);
        if (factor < 0) {
            Collections.reverse(ordered);
        }
        float deceleration = Math.max(1f, Math.abs(factor));
        long stagger = durationMs / ordered.size();
        for (int i = 0; i < ordered.size(); i++) {
            final View layer = ordered.get(i);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(layer, View.SCALE_X, 1f, scale);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(layer, View.SCALE_Y, 1f, scale);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(layer, View.ALPHA, 1f, 0f);
            for (ObjectAnimator animator : new ObjectAnimator[]{scaleX, scaleY, alpha}) {
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);
            }
            final AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY, alpha);
            set.setDuration(durationMs);
            set.setStartDelay(stagger * i);
            set.setInterpolator(new DecelerateInterpolator(deceleration));
            layer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    set.cancel();
                    v.removeOnAttachStateChangeListener(this);
                }
            });
            set.start();
        }
    }
}
