/*
 * Stand-in for the common library's activity tracker: keeps the live activities and the last one
 * attached.
 */
package common.support.helper.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityTracker {
    private static final List<Activity> activities = new ArrayList<>();
    private static Activity current;

    public static void onCreated(Activity activity) {
        activities.add(activity);
    }

    public static void attach(Activity activity) {
        current = activity;
    }

    public static void onDestroyed(Activity activity) {
        activities.remove(activity);
        if (current == activity) {
            current = null;
        }
    }
}
