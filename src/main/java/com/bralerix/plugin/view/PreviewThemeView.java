/*
 * Builds the theme preview screen: a screenshot with a blurred copy as the background, an inflated
 * keyboard preview, an install button, a set-as-wallpaper button, and a finger image that moves
 * diagonally to hint at the button to tap. On the first layout pass, startPreview prepares the
 * keyboard preview, pushes the preview block down by half the free height, places the finger and
 * starts both animations. The finger animator and its single TargetAnimationListener are shared by
 * updateFingerPosition, restartPreview, stopAnimations and onDetachedFromWindow. On every repeat
 * the listener makes the chosen button ripple under the finger. The attached flag guards the image
 * and blur callbacks, which can finish after the view has left the window.
 */
package com.bralerix.plugin.view;

import common.core.analytics.Analytics;
import store.prefs.shared.util.PrefsHelper;
import image.util.bitmap.tools.BlurHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.neon.matrix.hacker.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {

    private TextView ctaButton;
    private View installContainer;
    private ImageView blurBackground;
    private ImageView screenshotView;
    private ImageView iconView;
    private RippleTextView installButton;
    private RippleTextView setAsWallpaperButton;
    private RelativeLayout previewLayout;
    private TextView installDescription;

    private ImageView fingerView;
    private ValueAnimator fingerAnimator;
    private TargetAnimationListener animationListener;
    /**
     * Set after the first onLayout, so startPreview runs once and later layout passes leave the
     * finger and the margin alone.
     */
    private boolean layoutDone;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; it is read on the blur worker
     * thread as well as on the main thread.
     */
    private boolean attached;

    private KeyboardPreview keyboardPreview;

    /**
     * Where the screen was opened from; "splash" pins the finger hint to the install button, and
     * the value is passed on to WallpaperActivity.
     */
    private String source;




    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The finger animator keeps one listener, added once, which is moved to the new target; the old
     * target is reset before the switch.
     */
    private void attachListener(RippleTextView target) {
        if (animationListener != null) {
            animationListener.setTarget(target);
        } else {
            animationListener = new TargetAnimationListener(target, fingerView);
            // Runs only once fingerAnimator exists, because it adds to it; updateFingerPosition
            // creates the animator before its first call here.
            fingerAnimator.addListener(animationListener);
        }
    }

    private void applyBlur(final Bitmap bitmap) {
        // Each call makes a new single-thread executor so the blur runs off the main thread;
        // shutdown right after submitting lets the one task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure in the radius-25 blur is swallowed, so the background simply
                    // stays unblurred.
                    final Bitmap blurred = BlurHelper.blur(bitmap, 25);
                    // Checked here to skip posting once the view is detached, and again inside the
                    // posted task because the view can detach while the result waits in the queue.
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        });
        executor.shutdown();
    }


    /**
     * Builds an endless move of the view from its laid-out spot up and left by offset pixels on
     * both axes; each restart jumps back and fires onAnimationRepeat.
     */
    private ValueAnimator createHintAnimator(View view, int offset, int duration) {
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -offset),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -offset));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }


    /**
     * Cancels the finger loop but keeps fingerAnimator and its listener, so restartPreview can
     * start the loop again.
     */
    public void stopAnimations() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardPreview != null) {
            keyboardPreview.stop();
        }
    }

    /**
     * Inflates the ViewStub only on the first call; until this runs, every keyboard preview call
     * in the class is skipped.
     */
    public void inflateKeyboardPreview() {
        if (keyboardPreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreview(stub.inflate());
        }
    }

    /**
     * Order matters: prepare the keyboard preview, set the margin, place the finger, then start.
     * onLayout calls this once, after the first layout, when getHeight and the child bottoms are
     * valid.
     */
    public void startPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.prepare();
        }
        adjustPreviewMargin();
        updateFingerPosition();
        if (keyboardPreview != null) {
            keyboardPreview.start();
        }

    }

    public void pausePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    public void resumePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    /**
     * Recomputes the finger target first, since the saved flags may have changed, then cancels and
     * starts the animator so the hint loop begins from its start.
     */
    public void restartPreview() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardPreview != null) {
            keyboardPreview.start();
        }
    }

    // Places the finger hint next to the button the user should tap next.
    private void updateFingerPosition() {

        // The install button is the default target; the branches below change only the target, the
        // anchor rule, and which button's layout params set the vertical margin.
        RippleTextView target = installButton;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        final LayoutParams fingerParams = (LayoutParams) fingerView.getLayoutParams();
        // When the description is visible, the finger goes below it and still aims at the install
        // button.
        if (installDescription.getVisibility() == VISIBLE) {
            fingerParams.addRule(BELOW, R.id.description);
        } else {
            if ("splash".equals(source)) {
                target = installButton;
                fingerParams.addRule(BELOW, R.id.ic_icon);
                params = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
            } else {
                // Keyboard not applied: aim at install. Applied but no wallpaper: aim at the
                // wallpaper button. Both set: clear apply_wallpaper and aim at install, so while
                // apply_kb stays true the next call takes the wallpaper branch.
                if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_kb")) {
                    target = installButton;
                    fingerParams.addRule(BELOW, R.id.ic_icon);
                    params = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
                    target = setAsWallpaperButton;
                    params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                    fingerParams.addRule(BELOW, R.id.install_container);
                } else {
                    PrefsHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
                    target = installButton;
                    fingerParams.addRule(BELOW, R.id.ic_icon);
                    params = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
                }
            }
        }

        // Uses layout params, not the measured size: a 120 px height with topMargin 40 gives 60 +
        // 40 = 100, and a wrap_content height (-2) adds -1. The left margin is three quarters of
        // this view's width, 810 px on a 1080 px view.
        int translationY = (params.height) / 2 + params.topMargin;
        fingerParams.setMargins(getWidth() * 3 / 4, translationY, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            // The offset scales with screen height: a 1920 px screen gives 1920 * 8 / 1080 = 14 px
            // after integer division.
            int offset = (getResources().getDisplayMetrics().heightPixels * 8 / 1080);
            fingerAnimator = createHintAnimator(fingerView, offset, 1000);
            attachListener(target);
            fingerAnimator.start();
        } else {
            // An existing animator keeps its current state; only the listener moves to the new
            // target, which cancels the old target's ripple.
            attachListener(target);
        }
    }

    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();

        // Half the space below the install container becomes the preview's top margin: a height of
        // 1800 with the container bottom at 1500 gives 150.
        int marginOffset = (getHeight() - installContainer.getBottom()) / 2;
        // When the container overflows, for example height 1600 and bottom 1700, the scroll view
        // moves down 100 px to show the container's bottom and the margin is clamped to 0.
        if (marginOffset < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            marginOffset = 0;
        }

        params.topMargin = marginOffset;
        previewLayout.setLayoutParams(params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;

        if (animationListener != null) {
            // The listener holds views; it is taken off the animator, and nulling its views and the
            // target resets the current button and drops the references.
            fingerAnimator.removeListener(animationListener);
            animationListener.setFinger(null);
            animationListener.setTarget(null);
            animationListener = null;
        }

        // Clears any view-level animation on the finger; the property animator is cancelled
        // separately just below.
        if (fingerView != null) {
            fingerView.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardPreview != null) {
            keyboardPreview.stop();
            keyboardPreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        iconView = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);

        fingerView = findViewById(R.id.finger);
        // An empty click listener makes blockView clickable, so it takes taps instead of passing
        // them to the views beneath it.
        findViewById(R.id.blockView).setOnClickListener(view -> {});
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(this::onSetWallpaperClick);
    }

    private void onSetWallpaperClick(View view) {
        Analytics.logAction(App.getAppContext(), "set_wallpaper_button", "set_click");
        // The click is always logged, but the wallpaper screen opens only while the view is
        // attached and shown.
        if (attached && isShown() ) {
            try {

                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                // set; a failed launch is ignored and the finger is still updated.
                getContext().getApplicationContext().startActivity(intent);

            } catch (Exception ignore) {}
            // Reruns the target choice so the hint can move on once the wallpaper screen has been
            // opened.
            updateFingerPosition();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // First layout only; the sizes that startPreview reads are zero before it.
        if (!layoutDone) {
            startPreview();
            layoutDone = true;
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }


    /**
     * Null or empty text leaves the description hidden; once it is visible, the next
     * updateFingerPosition anchors the finger below it.
     */
    public void setInstallDescription(CharSequence description) {
        if (installDescription == null || TextUtils.isEmpty(description)) {
            return;
        }
        installDescription.setText(description);
        installDescription.setVisibility(VISIBLE);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        // Both callbacks return false so Glide still puts the bitmap into screenshotView; on
        // success a blurred copy is made for the background, but only while the view is attached.
        Glide.with(getContext()).load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    public void setKeyboardScreenshotRes(int resId) {
        // Same flow as the URL variant, loading from a resource id.
        Glide.with(getContext()).load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }


    public void setLogo(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * A null listener is ignored, so an existing install handler cannot be cleared through this
     * method.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * Read by updateFingerPosition and onSetWallpaperClick; it must be set before the first layout
     * to affect the first hint.
     */
    public void setSource(String s) {
        this.source = s;
    }


    /**
     * Repeat listener that shows a ripple on the target button at the finger's position, relative
     * to the button, on each animation cycle.
     */
    public static class TargetAnimationListener extends AnimatorListenerAdapter {

        RippleTextView target;
        ImageView finger;

        public TargetAnimationListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        /**
         * Cancels the ripple on the outgoing button before switching, so only the current target
         * ripples.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.cancelRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Throws if the target or finger was set to null while the animator still repeats.
            target.showRippleAt(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }

    /**
     * Adds push_icon_padding around the remote icon; setLogo(int) does not reset this padding.
     */
    public void setLogo(String iconUrl) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        iconView.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(iconUrl).into(iconView);
    }

    public void setCta(String text) {
        if (ctaButton != null) {
            ctaButton.setText(text);
        }
    }
}
