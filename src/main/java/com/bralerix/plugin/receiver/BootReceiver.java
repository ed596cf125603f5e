/*
 * Registers a receiver for ACTION_BOOT_COMPLETED at run time and reruns StartupManager's start-up
 * report on each such broadcast.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.StartupManager;

/**
 * Runs the start-up work again when the device has booted.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        // A new receiver is registered on each call, so calling register twice delivers every boot
        // broadcast twice.
        context.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        StartupManager.getInstance().start();
    }
}
