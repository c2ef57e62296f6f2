package com.galnetro.commons;

import android.content.Context;
import android.os.Build;

import com.fennex.modules.NativeUtility;

import java.util.Date;

public class DeviceUtility {

    /**
     * True only below Q (API 29). canUsePublicStorage also covers Q, since it is true below R (API
     * 30).
     */
    public static boolean shouldUsePublicStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean canUsePublicStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public static boolean isAutitablock(Context context) {
        // Prefer the running app's package identifier when the main activity exists.
        if (NativeUtility.getMainActivity() != null) {
            return NativeUtility.getPackageIdentifier().equals("com.galnetro.autitablock");
        }
        // Fallback when the main activity isn't available yet.
        return context.getApplicationContext().getPackageName().equals("com.galnetro.autitablock");
    }

    /**
     * Milliseconds since the epoch.
     */
    public static Long getTimestampNow() {
        return new Date().getTime();
    }

    /**
     * Values above 10,000,000,000 are treated as milliseconds, e.g. 1,700,000,000,000 becomes
     * 1,700,000,000. A null ts throws when unboxed.
     */
    public static Long safeTimestampToSecond(Long ts) {
        // If it's a millisecond based timestamp, we convert it to second.
        // And if it's already a second based timestamp, we keep it.
        return ts > 10000000000L ? ts / 1000L : ts;
    }
}
