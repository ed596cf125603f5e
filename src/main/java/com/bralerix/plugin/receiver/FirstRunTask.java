package com.bralerix.plugin.receiver;

import common.core.analytics.Analytics;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Work done once, on the first start after install: reports where the app was installed from.
 */
public class FirstRunTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public FirstRunTask(Context context) {
        // The application context keeps the task from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs off the main thread. The installer is null when none was recorded, for example for
        // an adb install.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        Analytics.logEvent(context, "first_run", installer, null);
        return null;
    }
}
