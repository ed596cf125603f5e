/*
 * Stand-in for the multidex support library, which is not served here: on SDK 21 and later the
 * platform loads every dex itself, so this is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
