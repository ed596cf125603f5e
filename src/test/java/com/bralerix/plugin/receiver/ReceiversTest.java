/*
 * Checks that the boot and package-added broadcasts reach the receivers the app registers, by
 * looking for their analytics lines after each broadcast is sent.
 */
package com.bralerix.plugin.receiver;

import static com.bralerix.plugin.Waits.logged;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void bootAndPackageAddedReachTheirReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes com.example.keyboard the default input method, in package/class form, so the boot
        // report has a keyboard to name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
        // Shows the line was not already logged before the boot broadcast.
        assertFalse(logged("app_startup com.example.keyboard"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        // Registered receivers run on the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(logged("app_startup com.example.keyboard"));
        assertTrue(logged("package_added com.example.added"));
    }
}
