/*
 * Shows a keyboard theme preview with an install button, a blurred copy of the keyboard screenshot
 * as background, and an animated finger hint that sweeps up-left over the install button, with a
 * ripple at each cycle. Child views are found in onFinishInflate. The first layout pass calls
 * showPreview, which centres the preview and starts the finger animation. The keyboard preview
 * methods do nothing until inflateKeyboard has run. The attached flag gates late-arriving work
 * such as blur results, image callbacks and clicks, and detaching tears down the ripple listener,
 * the animator and the preview.
 */
package com.bralerix.plugin.view;

import common.core.analytics.Analytics;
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

public class PreviewInstallView extends RelativeLayout {
    private TextView description;
    private ImageView keyboardScreenshot;
    private ImageView blurBackground;
    private RippleTextView install;
    private View installContainer;
    private RelativeLayout previewLayout;
    private KeyboardPreview themePreview;
    private ImageView icon;
    private TextView ctaButton;
    private ImageView finger;
    /**
     * Created on the first startFingerAnimation call and reused after that; stopAnimations only
     * cancels it.
     */
    private ValueAnimator fingerAnimator;
    private RippleTextView setAsWallpaper;
    /**
     * Passed to WallpaperActivity as the "source" extra.
     */
    private String source;

    /**
     * Non-null only while registered on fingerAnimator. It is cleared on detach.
     */
    private FingerRippleListener rippleListener;

    /**
     * Set and cleared by the window attach callbacks, and read by background and Glide callbacks
     * before they touch views.
     */
    private boolean attached;
    /**
     * Limits showPreview to the first layout pass.
     */
    private boolean laidOut;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fires a ripple on the target view at the finger's position each time the animation cycle
     * restarts.
     */
    public static class FingerRippleListener extends AnimatorListenerAdapter {
        RippleTextView ripple;
        ImageView finger;

        public FingerRippleListener(RippleTextView ripple, ImageView finger) {
            this.ripple = ripple;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setRipple(RippleTextView ripple) {
            // Cancels the old ripple so that swapping targets, or passing null on detach, stops a
            // ripple in progress.
            if (this.ripple != null) {
                this.ripple.cancelRipple();
            }
            this.ripple = ripple;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // getLeft/getTop ignore translation, and the animator jumps back to 0 on repeat, so
            // the ripple lands at the finger's start point. Example: finger left 300, ripple left
            // 100 gives x 200.
            this.ripple.showRippleAt((this.finger.getLeft() - this.ripple.getLeft()), (this.finger.getTop() - this.ripple.getTop()));
        }
    }

    /**
     * Reuses one listener across calls, added to the animator once, and just swaps its target.
     */
    private void attachRippleListener(RippleTextView ripple) {
        if (rippleListener != null) {
            rippleListener.setRipple(ripple);
        } else {
            rippleListener = new FingerRippleListener(ripple, finger);
            fingerAnimator.addListener(rippleListener);
        }
    }

    private void blurAndShow(final Bitmap source) {
        // Uses a new single-thread executor per call. shutdown lets its thread end once the single
        // task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blur = BlurHelper.blur(source, 25);
                    // attached is checked here and again on the UI thread, because the view can
                    // detach between the post and its run. A failed blur is swallowed and the
                    // background is left unchanged.
                    if (attached) {
                        PreviewInstallView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blur);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
        executor.shutdown();
    }

    private ValueAnimator createFingerAnimator(View finger, int distance, int duration) {
        // Both axes move by the same amount, so the finger travels diagonally up-left. RESTART
        // snaps it back to 0 on each cycle, which triggers onAnimationRepeat.
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0F, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0F, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(finger, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    private void onSetWallpaperClick(View view) {
        // The click is logged even when the view is detached or hidden. Only the activity launch
        // and the hint restart depend on attached and isShown.
        Analytics.logAction(App.getAppContext(),"set_wallpaper_button", "set_click");
        if (attached && isShown()) {
            try {
                Intent wallpaperIntent = new Intent();
                wallpaperIntent.setClass(getContext(), WallpaperActivity.class);
                wallpaperIntent.putExtra("source", source);
                // The activity is started from the application context, which needs a new task.
                wallpaperIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(wallpaperIntent);
            } catch (Exception e) {
            }
            startFingerAnimation();
        }
    }

    private void startFingerAnimation() {
        // finger is placed at 3/4 of this view's width
        RelativeLayout.LayoutParams fingerLayout = (RelativeLayout.LayoutParams)finger.getLayoutParams();
        // Example: width 1080 gives a left margin of 810. The top margin is kept, and the right
        // and bottom margins are zeroed.
        fingerLayout.setMargins(getWidth() * 3 / 4, fingerLayout.topMargin, 0, 0);
        finger.setLayoutParams(fingerLayout);
        finger.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            /* The finger moves up-left by a distance scaled to the screen height, repeating endlessly. */
            int distance = getResources().getDisplayMetrics().heightPixels * 8 / 1080;
            fingerAnimator = createFingerAnimator(finger, distance, 1000);
            attachRippleListener(install);
            fingerAnimator.start();
        } else {
            // On later calls the animator keeps its current state; only the ripple target is
            // re-pointed to install. A cancelled animator is not restarted here.
            attachRippleListener(install);
        }
    }

    /**
     * Centres the keyboard preview in the space left below the install container.
     */
    private void centerPreview() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Example: height 1600 and install bottom 1000 give a margin of 300. Height 1000 and
        // bottom 1200 give -100, so the scroll view is moved down by 200 and the margin becomes 0.
        final int halfFreeSpace = (getHeight() - installContainer.getBottom()) / 2;

        int margin;
        if (halfFreeSpace < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        } else {
            margin = halfFreeSpace;
        }

        params.topMargin = margin;
        previewLayout.setLayoutParams(params);
    }

    public void stopAnimations() {
        if (fingerAnimator != null) {
            // Cancels but keeps the animator and its listener, so restartAnimation can resume from
            // the start.
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
        }
    }

    public void resetPreview() {
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.reset();
        }
    }

    public void inflateKeyboard() {
        // A ViewStub can be inflated only once and is replaced in the hierarchy, so the null check
        // keeps it from being looked up and inflated again.
        if (themePreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            themePreview = new KeyboardPreview(stub.inflate());
        }
    }

    public void showPreview() {
        // prepare runs before centring and the finger hint; the keyboard animation starts last.
        if (themePreview != null) {
            themePreview.prepare();
        }
        centerPreview();
        startFingerAnimation();
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    public void startKeyboard() {
        if (themePreview != null) {
            themePreview.start();
        }
    }

    public void stopKeyboard() {
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so that any blur post or Glide callback still pending skips its view
        // updates.
        attached = false;
        // Takes the listener off the animator and clears its view references, so the animator
        // does not keep the views alive after detach.
        if (rippleListener != null) {
            fingerAnimator.removeListener(rippleListener);
            rippleListener.setFinger(null);
            rippleListener.setRipple(null);
            rippleListener = null;
        }
        if (finger != null) {
            // clearAnimation only stops view animations. The property animator is cancelled
            // separately below.
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stopAnimation();
            themePreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);

        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);

        install = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);

        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        // An empty listener makes this view clickable, so it consumes taps instead of passing them
        // to views beneath it.
        findViewById(R.id.blockView).setOnClickListener(view -> {});
        setAsWallpaper = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaper.setOnClickListener(view -> onSetWallpaperClick(view));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Waits for the first layout, when getWidth, getHeight and the install container's bottom
        // are known, since centring and the finger margin depend on them.
        if (!laidOut) {
            showPreview();
            laidOut = true;
        }
    }

    public void restartAnimation() {
        // Makes sure the animator exists and the ripple targets install. cancel then start replays
        // it from translation 0, which also restarts an animator that was cancelled on stop or
        // detach.
        startFingerAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.startAnimation();
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    public void setInstallDescription(CharSequence installDescription) {
        // Null or empty text leaves the description's text and visibility as they were.
        if (description == null || TextUtils.isEmpty(installDescription)) {
            return;
        }
        description.setText(installDescription);
        description.setVisibility(VISIBLE);
    }

    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure in its default way.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        // Returning false lets Glide still set the bitmap into keyboardScreenshot.
                        // The blurred copy goes to the background separately.
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setKeyboardScreenshotRes(int drawableRes) {
        Glide.with(getContext())
                .load(drawableRes)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Same flow as the URL overload: the sharp image goes into the screenshot
                        // view and a blurred copy goes to the background once attached.
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setLogo(int resId) {
        icon.setImageResource(resId);
    }

    public void setOnInstallListener(OnClickListener onInstallListener) {
        // A null listener is ignored, so an existing listener is not cleared.
        if (onInstallListener == null) return;
        if (install != null) install.setOnClickListener(onInstallListener);
    }

    public void setOnPreviewInstallListener(OnClickListener onPreviewInstallListener) {
        if (onPreviewInstallListener == null) return;
        if (previewLayout != null) previewLayout.setOnClickListener(onPreviewInstallListener);
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String uri) {
        // Unlike the resource-id overload, this one adds padding around the icon before loading
        // the URI with Glide.
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(uri).into(icon);
    }

    public void setCta(String ctaText) {
        if (ctaButton != null) {
            ctaButton.setText(ctaText);
        }
    }
}
