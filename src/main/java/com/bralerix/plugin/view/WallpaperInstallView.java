/*
 * Builds the wallpaper install screen: a bundled wallpaper saved to a file and shown with a
 * blurred copy behind it, an install button, and a finger image that moves toward that button.
 * Inflation ends by saving the wallpaper and starting the image load; the first layout pass then
 * sets the preview margin and starts the finger loop. The finger animator and its single
 * TargetAnimationListener, which ripples the install button on each repeat, are shared by
 * showFinger, the pause, resume and restart methods, and onDetachedFromWindow. The attached flag
 * guards the load and blur callbacks.
 */
package com.bralerix.plugin.view;

import image.util.bitmap.tools.BitmapSaver;
import image.util.bitmap.tools.BlurHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.neon.matrix.hacker.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private ImageView blurBackground;
    private ImageView screenshotView;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private TextView installDescription;

    private ImageView fingerView;
    private ValueAnimator fingerAnimator;
    private TargetAnimationListener animationListener;
    private boolean layoutDone;
    /**
     * True while the view is attached to a window; it is checked on the blur thread and on the
     * main thread.
     */
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Same listener reuse as in the theme preview: the listener is added once, and the old target
     * is reset when the target changes.
     */
    private void attachListener(RippleTextView target) {
        if (animationListener != null) {
            animationListener.setTarget(target);
        } else {
            animationListener = new TargetAnimationListener(target, fingerView);
            fingerAnimator.addListener(animationListener);
        }
    }

    private void applyBlur(final Bitmap bitmap) {
        // Each call makes its own executor to run the radius-25 blur off the main thread; shutdown
        // lets that task finish before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurHelper.blur(bitmap, 25);
                    // Checked before posting and again inside the posted task, because the view
                    // can detach in between; an exception leaves the background unblurred.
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
     * Endless loop that moves the view from its place up and left by offset pixels over duration
     * ms; each restart fires onAnimationRepeat.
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
     * Cancels the loop but keeps the animator and the listener, so restartAnimation can start it
     * again.
     */
    public void stopAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    public void showPreview() {
        adjustPreviewMargin();
        showFinger();
    }

    /**
     * Looks up a drawable named wallpaper in the given package and falls back to
     * keyboard_background when getIdentifier returns 0 or throws.
     */
    private int findWallpaperResource(Resources resources, String packageName) {
        try {
            final int identifier = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (identifier != 0) {
                return identifier;
            }
        } catch (Exception ignore) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Decodes the chosen drawable and saves it as wallpaper.jpg in the app's external files
     * directory, on the caller's thread. It returns the file only when BitmapSaver reports
     * success, and returns null when there is no such directory or anything throws.
     */
    private File saveWallpaperFile(Context context) {
        try {
            File wallpaperDir = context.getExternalFilesDir(null);
            if (wallpaperDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, findWallpaperResource(resources, context.getPackageName()));
            File wallpaper = new File(wallpaperDir, "wallpaper.jpg");
            boolean saved = BitmapSaver.save(bitmap, wallpaper);
            return saved ? wallpaper : null;
        } catch (Exception ignore) {
            return null;
        }
    }


    /**
     * The finger always sits below the description and aims at the install button. Its top margin
     * is half the button's layout height plus its topMargin (120 and 40 give 100), and its left
     * margin is three quarters of this view's width.
     */
    private void showFinger() {
        final LayoutParams fingerParams = (LayoutParams) fingerView.getLayoutParams();
        fingerParams.addRule(BELOW, R.id.description);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();

        int translationY = (params.height) / 2 + params.topMargin;
        fingerParams.setMargins(getWidth() * 3 / 4, translationY, 0, 0);
        fingerView.setLayoutParams(fingerParams);
        fingerView.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            // The offset scales with screen height: a 2400 px screen gives 2400 * 8 / 1080 = 17
            // px.
            int offset = (getResources().getDisplayMetrics().heightPixels * 8 / 1080);
            fingerAnimator = createHintAnimator(fingerView, offset, 1000);
            attachListener(installButton);
            fingerAnimator.start();
        } else {
            // An existing animator keeps its state; reattaching cancels the install button's
            // current ripple and keeps the same target.
            attachListener(installButton);
        }
    }

    private void adjustPreviewMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();

        // The top margin is half the space between this view's height and the install button's
        // bottom. A negative value scrolls the button into view and clamps the margin to 0; for
        // example, height 1600 and bottom 1700 scroll 100 px.
        int marginOffset = (getHeight() - installButton.getBottom()) / 2;
        if (marginOffset < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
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
            // Takes the listener off the animator, resets the target button and drops the view
            // references that the listener holds.
            fingerAnimator.removeListener(animationListener);
            animationListener.setFinger(null);
            animationListener.setTarget(null);
            animationListener = null;
        }

        if (fingerView != null) {
            fingerView.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshotView = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);

        fingerView = findViewById(R.id.finger);

        // The load starts during inflation, so a bitmap that arrives while attached is still false
        // gets no blurred background.
        loadScreenshot();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs showPreview only on the first layout, when the sizes and child bottoms are known.
        if (!layoutDone) {
            showPreview();
            layoutDone = true;
        }
    }

    /**
     * Null or empty text keeps the description hidden; the finger's anchor here does not depend on
     * it.
     */
    public void setInstallDescription(CharSequence description) {
        if (installDescription == null || TextUtils.isEmpty(description)) {
            return;
        }
        installDescription.setText(description);
        installDescription.setVisibility(VISIBLE);
    }


    /**
     * A null listener is ignored rather than clearing the current one.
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
     * The file is saved inline before Glide loads it into screenshotView. Both callbacks return
     * false so Glide completes its own display, and a successful bitmap is also blurred for the
     * background while the view is attached.
     */
    public void loadScreenshot() {
        Glide.with(getContext()).load(saveWallpaperFile(getContext()))
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            applyBlur(resource);
                        }
                        return false;
                    }
                })
                .into(screenshotView);
    }

    /**
     * Shows a ripple on the target button at the finger's position, relative to the button, on
     * every repeat. It throws if a field is null at that time.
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
         * Cancels the ripple on the previous button before replacing it; a null target is accepted
         * and only resets the old one.
         */
        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.cancelRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            target.showRippleAt(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }

    /**
     * Pausing just cancels the loop; resuming goes through restartAnimation, which repositions the
     * finger first.
     */
    public void pauseAnimation() {
        stopAnimation();
    }

    public void resumeAnimation() {
        restartAnimation();
    }

    /**
     * Places the finger again, then cancels and starts the animator so the cycle begins from its
     * start.
     */
    public void restartAnimation() {
        showFinger();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }
}
