/*
 * Stand-in for the common library's version helpers, answered from the system: the current input
 * method's package and the version codes of installed packages.
 */
package common.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

public class VersionUtils {
    /** Package of the default input method, or null when none is set. */
    public static String getKeyboardPackage(Context context) {
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (TextUtils.isEmpty(inputMethod)) {
            return null;
        }
        int slash = inputMethod.indexOf('/');
        return slash < 0 ? inputMethod : inputMethod.substring(0, slash);
    }

    /** versionCode of the package, or -1 when it is null or not installed. */
    public static int getKeyboardVersion(Context context, String packageName) {
        if (packageName == null) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static int getAppVersion(Context context) {
        return getKeyboardVersion(context, context.getPackageName());
    }
}
