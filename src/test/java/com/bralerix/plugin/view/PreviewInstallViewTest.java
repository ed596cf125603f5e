/*
 * Drives a PreviewInstallView inflated on its own into a plain activity, and checks its layout,
 * its animations, both buttons, and its behavior when detached and attached again. The test uses
 * one view and one run. Waits.until drains the main looper until the blurred background loads.
 * idleFor advances the clock so the finger's ripple repeats.
 */
package com.bralerix.plugin.view;

import static com.bralerix.plugin.Waits.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bralerix.plugin.Waits;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.neon.matrix.hacker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewInstallViewTest {

    @Test
    public void installPreviewRunsOnItsOwnLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewInstallView view = (PreviewInstallView) activity.getLayoutInflater().inflate(R.layout.view_preview_install, null);
        int[] installs = new int[1];
        view.setOnInstallListener(clicked -> installs[0]++);
        // The later click still counts one install, so passing null leaves the earlier listener in
        // place.
        view.setOnInstallListener(null);
        view.setSource("push");
        view.inflateKeyboard();
        // The stub is gone once inflated: a second call keeps the preview it has.
        view.inflateKeyboard();
        view.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        activity.setContentView(view);
        ImageView blurBackground = activity.findViewById(R.id.iv_bg_blur);
        // Polls, running the main looper between checks, until the blurred background has a
        // drawable.
        Waits.until(() -> blurBackground.getDrawable() != null);

        // After the first layout the keyboard is shown and the finger points at Install.
        ImageView keyboardImage = activity.findViewById(R.id.keyboard_image);
        assertNotNull(keyboardImage.getDrawable());
        ImageView finger = activity.findViewById(R.id.finger);
        RippleTextView install = activity.findViewById(R.id.install);
        // The finger's left edge is three quarters of the view's width; for a 360 px wide view
        // that is 270.
        assertEquals(view.getWidth() * 3 / 4, finger.getLeft());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The ripple's x is the finger's left edge taken relative to Install, so the ripple lands
        // under the finger.
        assertEquals(finger.getLeft() - install.getLeft(), install.rippleX, 0);
        assertTrue(install.rippleY < install.getHeight());

        View highlight = activity.findViewById(R.id.key_highlight);
        view.startKeyboard();
        assertEquals(View.VISIBLE, highlight.getVisibility());
        view.stopKeyboard();
        assertEquals(View.INVISIBLE, highlight.getVisibility());
        // The keyboard's entrance starts faded out; a reset puts it back in place.
        View keyboard = (View) keyboardImage.getParent();
        // The entrance animates alpha up from 0, so right after the restart the keyboard's
        // container is transparent.
        view.restartAnimation();
        assertEquals(0f, keyboard.getAlpha(), 0);
        // Resetting ends the entrance, which jumps alpha to its end value of 1.
        view.resetPreview();
        assertEquals(1f, keyboard.getAlpha(), 0);
        view.restartAnimation();
        view.stopAnimations();
        assertEquals(1f, keyboard.getAlpha(), 0);

        install.performClick();
        assertEquals(1, installs[0]);
        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertTrue(logged("set_wallpaper_button set_click"));
        // The wallpaper step is started through the application, so it is read from the
        // application's shadow.
        Intent wallpaperStep = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaperStep.getComponent().getClassName());
        // The source given to setSource travels on as the "source" extra.
        assertEquals("push", wallpaperStep.getStringExtra("source"));

        // Detached, the finger stops and nothing is left to repeat on the released views.
        activity.setContentView(new View(activity));
        // Replacing the content view detaches the preview, which clears the ripple at once.
        assertEquals(0f, install.rippleRadius, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Still zero after more time, so no repeat is left running.
        assertEquals(0f, install.rippleRadius, 0);

        // Attached again and restarted, the finger ripples on Install once more.
        activity.setContentView(view);
        // After attaching the view again, restartAnimation is what brings the ripple back.
        view.restartAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(install.rippleRadius > 0);
    }
}
