package com.bralerix.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** Waiting on work done off the main thread (Glide, blur, AsyncTask), and the analytics log. */
public final class Waits {
    private Waits() {
    }

    /** Runs the main looper's due tasks until the condition holds; fails after five seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs only tasks that are due and does not advance the clock. Background work posts
            // its results here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // A real sleep gives worker threads time to post.
            Thread.sleep(20);
        }
    }

    /** True when the analytics stand-in logged a line that starts with the given text. */
    public static boolean logged(String start) {
        // Prefix match: "first_run " matches "first_run " followed by any installer.
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(entry -> entry.msg.startsWith(start));
    }
}
