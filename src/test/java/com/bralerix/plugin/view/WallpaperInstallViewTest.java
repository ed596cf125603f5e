/*
 * Robolectric tests with native graphics that run WallpaperActivity end to end. The first test
 * waits for the blurred background and checks where the finger hint sits and how its ripple moves.
 * It then detaches and reattaches the content view and pauses and resumes, to show the ripple
 * survives. Finally it taps Install and checks the system wallpaper, the apply_wallpaper flag, the
 * logged event and that the activity finishes. The second test deletes wallpaper.jpg first and
 * expects a toast, no flag and an activity that stays open.
 */
package com.bralerix.plugin.view;

import static com.bralerix.plugin.Waits.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.Waits;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.neon.matrix.hacker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperInstallViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void installSetsTheSavedWallpaperAndFinishes() throws Exception {
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class,
                new Intent(app, WallpaperActivity.class).putExtra("source", "home")).setup();
        WallpaperActivity activity = controller.get();
        ImageView blurBackground = activity.findViewById(R.id.iv_bg_blur);
        // The blurred background is awaited before any check, and the screenshot is asserted only
        // after it appears.
        Waits.until(() -> blurBackground.getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());

        ImageView finger = activity.findViewById(R.id.finger);
        RippleTextView install = activity.findViewById(R.id.install);
        assertEquals(R.id.description, ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        // Advancing the main looper clock by 1100 ms lets the finger animation run, so the ripple
        // position can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The ripple's y is the finger's top in Install's own coordinates: with Install at top 500
        // and the finger at 540, rippleY must be 40, and the next line keeps it inside Install's
        // height.
        assertEquals(finger.getTop() - install.getTop(), install.rippleY, 0);
        assertTrue(install.rippleY < install.getHeight());

        // Detached and attached again, the resumed finger still ripples on Install.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        content.addView(view);
        // Reattaching and a pause and resume must not stop the ripple, so after another 1100 ms
        // its radius must be above zero.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(install.rippleRadius > 0);

        install.performClick();

        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(360, wallpaper.getWidth());
        assertTrue(Color.green(wallpaper.getPixel(180, 100)) > 200);
        assertTrue(prefs.getBoolean("apply_wallpaper", false));
        // The "home" label comes from the source extra passed in the launching intent.
        assertTrue(logged("set_wallpaper home"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableWallpaperShowsToastAndStays() {
        WallpaperActivity activity = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
        // The assertion also proves setup wrote the file, so the later failure comes from its
        // absence.
        assertTrue(new File(activity.getExternalFilesDir(null), "wallpaper.jpg").delete());

        activity.findViewById(R.id.rlPreview).performClick();

        assertEquals(app.getString(R.string.wallpaper_failed), ShadowToast.getTextOfLatestToast());
        // contains, not getBoolean, so an explicit false write would also fail the test.
        assertFalse(prefs.contains("apply_wallpaper"));
        assertFalse(activity.isFinishing());
    }
}
