package com.bralerix.plugin.manager;

import common.core.analytics.Analytics;
import common.core.util.VersionUtils;

/**
 * Start-up work that runs on every process start and after boot: reports which keyboard is the
 * current one.
 */
public class StartupManager {
    /**
     * Created eagerly when the class loads. Every caller shares this one instance.
     */
    private static final StartupManager instance = new StartupManager();

    public static StartupManager getInstance() {
        return instance;
    }

    public void start() {
        // The keyboard package may be null, as MainActivity allows for. It is passed on as is.
        Analytics.logEvent(App.getAppContext(), "app_startup", VersionUtils.getKeyboardPackage(App.getAppContext()), null);
    }
}
