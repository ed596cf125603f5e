/*
 * Shows the wallpaper screen in a WallpaperInstallView and routes both of its install callbacks to
 * setWallpaper. setWallpaper streams wallpaper.jpg from the app's external files directory into
 * the system wallpaper. If that fails, a short toast shows and the screen stays open. On success
 * it stores "apply_wallpaper", logs "set_wallpaper" with the intent's "source" extra and finishes.
 * Pause and resume are passed on to the view's animation.
 */
package com.bralerix.plugin.activity;

import common.core.analytics.Analytics;
import store.prefs.shared.util.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.widget.Toast;

import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.neon.matrix.hacker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wallpaper step: shows the wallpaper that WallpaperInstallView saved and sets it as the system
 * wallpaper.
 */
public class WallpaperActivity extends Activity {

    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.activity_wallpaper, null);
        setContentView(wallpaperView);
        wallpaperView.setOnInstallListener(view -> setWallpaper());
        wallpaperView.setOnPreviewInstallListener(view -> setWallpaper());
    }

    /** On success the step is stored and the screen closes; when the file can't be read it stays. */
    private void setWallpaper() {
        // try-with-resources closes the file stream whether setStream succeeds or throws.
        try (InputStream wallpaper = new FileInputStream(new File(getExternalFilesDir(null), "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(wallpaper);
        } catch (IOException e) {
            Toast.makeText(this, R.string.wallpaper_failed, Toast.LENGTH_SHORT).show();
            // Returning here skips the flag, the analytics and finish, so a failed attempt is
            // never recorded as done.
            return;
        }
        PrefsHelper.putBoolean(this, "apply_wallpaper", true);
        Analytics.logAction(this, "set_wallpaper", getIntent().getStringExtra("source"));
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }
}
