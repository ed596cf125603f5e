package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text button that can draw a short expanding ripple (a fading circle) at a point, to show where
 * to tap.
 */
public class RippleTextView extends TextView {

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    /**
     * Package-private: the view tests read these fields.
     */
    float rippleX;
    float rippleY;
    float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    /**
     * Shows the ripple centred at x, y, relative to this view; it grows to the view's height while
     * it fades out.
     */
    public void showRippleAt(float x, float y) {
        // Keeps a single animator, so a new call restarts from the centre given.
        cancelRipple();
        rippleX = x;
        rippleY = y;
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(400);
        rippleAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();
            // On a 48 px tall view, halfway through gives a radius of 24.
            rippleRadius = getHeight() * progress;
            // Alpha falls from 160 to 0, so halfway through it is 80. At the end the radius stays
            // at the view's height, but at alpha 0 it can't be seen.
            ripplePaint.setAlpha((int) (160 * (1 - progress)));
            invalidate();
        });
        rippleAnimator.start();
    }

    /** Stops the ripple and clears it. */
    public void cancelRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // A radius of 0 makes onDraw skip the circle.
        rippleRadius = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after the text, so the ripple lies over it.
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
