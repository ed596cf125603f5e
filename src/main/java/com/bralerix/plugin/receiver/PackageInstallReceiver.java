/*
 * Registers at run time for ACTION_PACKAGE_ADDED and logs a "package_added" event naming the added
 * package.
 */
package com.bralerix.plugin.receiver;

import common.core.analytics.Analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports each package that is installed while the app runs.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // The broadcast's data is a "package:" URI; a filter without this scheme would not match
        // it.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For "package:com.example.added" the scheme-specific part is "com.example.added", the
        // name that is logged.
        Analytics.logEvent(context, "package_added", intent.getData().getSchemeSpecificPart(), null);
    }
}
