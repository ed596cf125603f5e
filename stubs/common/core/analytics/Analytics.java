/*
 * Stand-in for the analytics service's client library, which can't be had here: each event becomes
 * one Logcat line under the tag "Analytics" ("event label {params}"); nothing is sent anywhere.
 */
package common.core.analytics;

import android.content.Context;
import android.util.Log;

import common.support.event.EventBuilder.EventParams;

public class Analytics {
    public static final String TAG = "Analytics";

    public static void init(Context context, String key, String secret) {
    }

    public static void logEvent(Context context, String event, String label, EventParams params) {
        Log.i(TAG, event + " " + label + (params == null ? "" : " " + params));
    }

    public static void logAction(Context context, String action, String label) {
        logEvent(context, action, label, null);
    }
}
