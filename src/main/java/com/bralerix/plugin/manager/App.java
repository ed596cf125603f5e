/*
 * Sets up process-wide state when the application starts. It keeps itself as a static context and
 * lazily starts one shared background HandlerThread, which runOnWorker feeds. onCreate initializes
 * analytics, cross-promotion, config and startup services, then logs either a first-launch or a
 * start event. It also registers the boot and package receivers, runs a first-run task when no
 * version marker is stored, and forwards activity create and destroy events to ActivityTracker.
 * Memory-pressure callbacks are passed on to Glide's cache.
 */
package com.bralerix.plugin.manager;

import common.core.analytics.Analytics;
import common.core.util.SettingsBuilder;
import common.core.util.VersionUtils;
import common.data.config.ConfigManager;
import common.support.event.EventBuilder.EventParams;
import common.support.helper.ui.ActivityTracker;
import store.prefs.shared.util.PrefsHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.neon.matrix.hacker.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.FirstRunTask;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.CrossPromo;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate, so getAppContext returns null if called before the application is
     * created.
     */
    private static App      instance;
    private static HandlerThread workerThread;
    private static Handler workerHandler;
    /**
     * Tasks posted here run one at a time on the shared worker looper, in the order they were
     * posted. A null task is ignored rather than posted.
     */
    public static void runOnWorker(Runnable task) {
        if (task == null) return;
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(task);
        } else {
            (new Thread(task)).start();
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first callers create exactly one worker thread. Nothing in
     * this class quits it, so it stays alive for the whole process.
     */
    public synchronized static Handler getWorkerHandler() {
        if(workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * Only the created and destroyed callbacks do anything. The other lifecycle callbacks are left
     * empty.
     */
    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.onCreated(activity);
                ActivityTracker.attach(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.onDestroyed(activity);
            }
        });
    }

    public void reportLaunch() {
        // The flag defaults to true, so a fresh install reports "app_launch" with app name, app
        // version and keyboard version. Later starts report "app_start" with no parameters.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_launch", true)) {
            String keyboardPackage = VersionUtils.getKeyboardPackage(this);
            EventParams params = new EventParams();
            params.put("name", this.getString(R.string.app_name));
            params.put("app_version", VersionUtils.getAppVersion(this) + "");
            params.put("kbd_version", VersionUtils.getKeyboardVersion(this, keyboardPackage) + "");
            Analytics.logEvent(this,"app_launch", this.getPackageName(), params);
            // The flag is cleared on the worker thread, and commit writes synchronously there. If
            // the process dies before the write, the next start is reported as a launch again.
            runOnWorker(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            Analytics.logEvent(this,"app_start",this.getPackageName(),null);
        }
    }

    public void onCreate() {
        super.onCreate();
        instance = this;

        new SettingsBuilder.Builder().setLogEnabled(false);

        // Creates the worker thread early so that reportLaunch can post to it.
        getWorkerHandler();

        Analytics.init(this, "YOUR_ANALYTICS_KEY", "YOUR_ANALYTICS_SECRET");
        CrossPromo.init(getApplicationContext());
        ConfigManager.getInstance().init(getApplicationContext());
        StartupManager.getInstance().start();

        reportLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // A stored 0 means no marker exists yet. Fresh install: reads 0, runs FirstRunTask, stores
        // 4. Upgrade from 3: no first-run task, stores 4. Next start: reads 4, does neither.
        int lastVersion = PrefsHelper.getInt(this, "last_version", 0);
        if (lastVersion == 0) new FirstRunTask(this).execute();
        if (4 != lastVersion) {
            PrefsHelper.putInt(this, "last_version", 4);
        }

        registerActivityCallbacks();
    }

    public void onLowMemory() {
        super.onLowMemory();
        // Drops Glide's in-memory bitmap cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
