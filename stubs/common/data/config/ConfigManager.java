/*
 * Stand-in for the remote config service's client, which can't be had here: it keeps the context
 * and fetches nothing.
 */
package common.data.config;

import android.content.Context;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private Context context;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }
}
