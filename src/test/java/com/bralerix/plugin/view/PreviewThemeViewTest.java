/*
 * Exercises MainActivity's PreviewThemeView under Robolectric with native graphics. It covers
 * image loading, the typing highlight, the finger and its ripple, the install and wallpaper
 * buttons, and where the finger points for each stored step. The first test walks one screen
 * through setup, pause, install, a return from the keyboard app and a detach. The others start
 * fresh activities with seeded preferences, with no launchable keyboard, or with images given by
 * file URL. fingerBelow reads the finger's position as the id of the view it sits below.
 */
package com.bralerix.plugin.view;

import static com.bralerix.plugin.Waits.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.Waits;
import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.ikeyboard.theme.neon.matrix.hacker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewThemeViewTest {
    /**
     * Package name of a fake keyboard app, set as the default input method in the tests.
     */
    private static final String KEYBOARD = "com.example.keyboard";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences, where the tests read and seed the "apply_kb" and
     * "apply_wallpaper" flags.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void previewRunsInstallsThemeAndOpensWallpaperStep() throws Exception {
        ComponentName keyboardMain = new ComponentName(KEYBOARD, KEYBOARD + ".Main");
        // Registers a launchable activity for the fake keyboard; without the MAIN/LAUNCHER filter
        // there is no launch intent, and Install would open the settings instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(keyboardMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(keyboardMain, launcher);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, KEYBOARD + "/.Ime");

        // setup runs create, start, post-create, resume and visible, so the screen is fully
        // running afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source", "home")).setup();
        MainActivity activity = controller.get();
        ImageView blurBackground = activity.findViewById(R.id.iv_bg_blur);
        Waits.until(() -> blurBackground.getDrawable() != null);
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_screenshot)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.keyboard_image)).getDrawable());

        // The keyboard types while the screen runs; pausing holds the highlight where it is.
        View highlight = activity.findViewById(R.id.key_highlight);
        // Typing already runs after setup, so the highlight is visible.
        assertEquals(View.VISIBLE, highlight.getVisibility());
        controller.pause();
        // A sum of both translations serves as one position value to compare.
        float pausedAt = highlight.getTranslationX() + highlight.getTranslationY();
        // 700 ms spans more than two of KeyboardPreview's 300 ms typing cycles, so a running
        // animator would have hopped meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(pausedAt, highlight.getTranslationX() + highlight.getTranslationY(), 0);
        controller.resume();

        // The finger points at Install and each repeat shows the ripple under it.
        ImageView finger = activity.findViewById(R.id.finger);
        RippleTextView install = activity.findViewById(R.id.install);
        // Below ic_icon means the finger points at Install.
        assertEquals(R.id.ic_icon, fingerBelow(finger));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The ripple centre is the finger's top-left corner in Install's coordinates.
        assertEquals(finger.getLeft() - install.getLeft(), install.rippleX, 0);
        assertEquals(finger.getTop() - install.getTop(), install.rippleY, 0);
        assertTrue(install.rippleY < install.getHeight());

        install.performClick();
        // Install starts the keyboard app from the activity itself, so its intent is read from the
        // activity's shadow.
        Intent keyboardApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(keyboardMain, keyboardApp.getComponent());
        assertEquals(activity.getPackageName(), keyboardApp.getStringExtra("theme"));
        // The flag is written only once the keyboard app could be launched.
        assertTrue(prefs.getBoolean("apply_kb", false));

        // Back from the keyboard app, the finger moves on to Set as wallpaper.
        controller.pause().stop().restart().start().resume();
        // With "apply_kb" stored, the restarted screen places the finger below install_container,
        // which points at Set as wallpaper.
        assertEquals(R.id.install_container, fingerBelow(finger));

        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertTrue(logged("set_wallpaper_button set_click"));
        // The wallpaper step is started through the application, so it is read from the
        // application's shadow.
        Intent wallpaperStep = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaperStep.getComponent().getClassName());
        // The "home" source from the launching intent is passed on.
        assertEquals("home", wallpaperStep.getStringExtra("source"));

        // Detached and attached again, the restarted screen still ripples on the next button.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        // Removing and re-adding the preview detaches it and attaches it again, which stops the
        // finger.
        content.removeView(view);
        content.addView(view);
        // A full return to the screen, after which the ripple must run again.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(((RippleTextView) activity.findViewById(R.id.setAsWallpaperTV)).rippleRadius > 0);
    }

    @Test
    public void fingerTargetFollowsDescriptionSourceAndStoredSteps() {
        // "apply_kb" is stored before every start below, as after a finished keyboard step.
        prefs.edit().putBoolean("apply_kb", true).commit();
        // A shown description or the splash source keep the finger on Install.
        assertEquals(R.id.description, fingerBelowOnStart(null, "Tap Install, then choose the theme"));
        assertEquals(R.id.ic_icon, fingerBelowOnStart("splash", ""));
        // Both steps done: the wallpaper step is cleared and the finger is back on Install.
        prefs.edit().putBoolean("apply_wallpaper", true).commit();
        assertEquals(R.id.ic_icon, fingerBelowOnStart(null, ""));
        // getBoolean's default of true would show a missing key, so false here means the flag was
        // written back as false.
        assertFalse(prefs.getBoolean("apply_wallpaper", true));
    }

    @Test
    public void installWithoutKeyboardAppOpensInputMethodSettings() {
        // The default input method names KEYBOARD, but no launchable activity is registered for
        // it, so no launch intent exists.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, KEYBOARD + "/.Ime");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // rlPreview, the preview area, leads to the same install path as the Install button.
        activity.findViewById(R.id.rlPreview).performClick();

        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // contains rather than getBoolean: the settings path must not write the flag at all.
        assertFalse(prefs.contains("apply_kb"));
    }

    @Test
    public void screenshotAndLogoLoadByUrl() throws Exception {
        File picture = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreviewThemeView view = previewOf(activity);
        ImageView blurBackground = activity.findViewById(R.id.iv_bg_blur);
        ImageView icon = activity.findViewById(R.id.ic_icon);
        Waits.until(() -> blurBackground.getDrawable() != null);
        // The drawables from the resource loads are kept so the wait below can tell when the URL
        // loads replace them.
        Drawable blurOfResource = blurBackground.getDrawable();
        Drawable logoResource = icon.getDrawable();

        view.setKeyboardScreenshotImageUrl(Uri.fromFile(picture).toString());
        view.setLogo(Uri.fromFile(picture).toString());

        Waits.until(() -> blurBackground.getDrawable() != blurOfResource && icon.getDrawable() != logoResource);
        // Pixel (5, 5) of the blurred background is red, since a blur of one solid colour keeps
        // that colour.
        assertEquals(Color.RED, ((BitmapDrawable) blurBackground.getDrawable()).getBitmap().getPixel(5, 5));
        // A logo loaded by URL gets push_icon_padding as its top padding.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), icon.getPaddingTop());
    }

    /**
     * Sets the description after create but before start. Then it starts, resumes and shows the
     * activity, and drains the main looper so the finger's place is settled.
     */
    private int fingerBelowOnStart(String source, String description) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("source", source)).create();
        previewOf(controller.get()).setInstallDescription(description);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return fingerBelow(controller.get().findViewById(R.id.finger));
    }

    private static int fingerBelow(View finger) {
        // getRules() is indexed by rule verb; the BELOW entry holds the anchor view's id, or 0
        // when no BELOW rule is set.
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    private static PreviewThemeView previewOf(MainActivity activity) {
        // MainActivity passes the preview straight to setContentView, so it is the first child of
        // android.R.id.content.
        return (PreviewThemeView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
