/*
 * Builds the launcher screen from a single PreviewThemeView and hands both of its install
 * callbacks to applyTheme. The view also gets the launching intent's "source" extra, the logo and
 * the screenshot resource. applyTheme finds the current keyboard package through VersionUtils and
 * launches that app with a "theme" extra naming this package. Only after that launch is "apply_kb"
 * stored. Pause, resume and restart are passed on to the view, so its preview animations follow
 * the screen's lifecycle.
 */
package com.bralerix.plugin.activity;

import common.core.util.VersionUtils;
import store.prefs.shared.util.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.bralerix.plugin.view.PreviewThemeView;
import com.ikeyboard.theme.neon.matrix.hacker.R;

/**
 * Launcher screen: the theme preview, whose Install hands the theme to the current keyboard app.
 */
public class MainActivity extends Activity {

    private PreviewThemeView previewView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and cast at once, so the layout's root must be a
        // PreviewThemeView or this line throws.
        previewView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(previewView);
        // The extra is null when the intent has no "source"; PreviewThemeViewTest shows "splash"
        // keeping the finger on Install.
        previewView.setSource(getIntent().getStringExtra("source"));
        previewView.inflateKeyboardPreview();
        previewView.setLogo(R.drawable.ic_launcher);
        previewView.setKeyboardScreenshotRes(R.drawable.keyboard_background);
        // The preview area (rlPreview in PreviewThemeViewTest) reaches the same applyTheme as the
        // Install button.
        previewView.setOnInstallListener(view -> applyTheme());
        previewView.setOnPreviewInstallListener(view -> applyTheme());
    }

    /**
     * Starts the current keyboard app with this theme's package; with no such app the input-method
     * settings open instead and nothing is stored.
     */
    private void applyTheme() {
        String keyboardPackage = VersionUtils.getKeyboardPackage(this);
        // A missing keyboard package and a package with no launchable activity both leave intent
        // null, so both take the settings path.
        Intent intent = keyboardPackage == null ? null : getPackageManager().getLaunchIntentForPackage(keyboardPackage);
        if (intent == null) {
            startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            return;
        }
        intent.putExtra("theme", getPackageName());
        startActivity(intent);
        // Stored only after the launch; on return PreviewThemeViewTest sees the finger move on to
        // Set as wallpaper.
        PrefsHelper.putBoolean(this, "apply_kb", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewView.pausePreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        previewView.resumePreview();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        previewView.restartPreview();
    }
}
