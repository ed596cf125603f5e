/*
 * Checks App's start-up reporting. The first start logs "first_run" and an "app_launch" event with
 * the app name and versions, and stores last_version 4. A later onCreate, run after the worker's
 * queued work, logs "app_start" and neither first-start event.
 */
package com.bralerix.plugin;

import static com.bralerix.plugin.Waits.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bralerix.plugin.manager.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartReportsLaunchAndRunsFirstRunOnlyOnce() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // "first_run" comes from background work, so the test polls for it before checking the
        // rest.
        Waits.until(() -> logged("first_run "));
        assertTrue(logged("app_launch com.ikeyboard.theme.neon.matrix.hacker"
                + " {name=Neon Matrix Hacker Keyboard Theme, app_version=4, kbd_version=-1}"));
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("last_version", 0));

        // A later start: the worker has stored the launch flag.
        shadowOf(App.getWorkerHandler().getLooper()).idle();
        ShadowLog.clear();
        app.onCreate();
        FutureTask<Void> queuedAfter = new FutureTask<>(() -> null);
        // Queued after anything onCreate put on AsyncTask's serial executor; waiting on it means
        // those earlier tasks have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(queuedAfter);
        queuedAfter.get(5, TimeUnit.SECONDS);
        assertTrue(logged("app_start com.ikeyboard.theme.neon.matrix.hacker"));
        assertFalse(logged("app_launch"));
        assertFalse(logged("first_run"));
    }
}
