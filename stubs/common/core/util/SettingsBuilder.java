/*
 * Stand-in for the common library's settings builder: keeps the library's debug-log switch.
 */
package common.core.util;

public class SettingsBuilder {
    private static boolean logEnabled;

    public static class Builder {
        public Builder setLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }
    }
}
