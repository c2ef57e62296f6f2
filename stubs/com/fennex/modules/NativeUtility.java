// Stand-in for the engine's NativeUtility (com.fennex.modules, outside code that no registry
// serves): the main activity and the package and device look-ups that this app calls.
package com.fennex.modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Keeps the activity that ActivityResultNotifier.onCreate registers, which getPackageIdentifier
 * and getApplicationName then query, and answers package and device-ID look-ups.
 */
public class NativeUtility {
    private static ActivityResultNotifier mainActivity;

    static void setMainActivity(ActivityResultNotifier activity) {
        mainActivity = activity;
    }

    public static ActivityResultNotifier getMainActivity() {
        return mainActivity;
    }

    public static String getPackageIdentifier() {
        return mainActivity.getPackageName();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getUniqueIdentifierByContext(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(String packageName) {
        PackageManager pm = mainActivity.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
