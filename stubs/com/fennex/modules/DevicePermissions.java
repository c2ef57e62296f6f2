// Stand-in for the engine's DevicePermissions (com.fennex.modules, outside code that no registry
// serves): permission 0 is external storage, checked for real.
package com.fennex.modules;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class DevicePermissions {
    private static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

    public static boolean hasPermission(Context context, int permission) {
        return context.checkSelfPermission(PERMISSIONS[permission]) == PackageManager.PERMISSION_GRANTED;
    }
}
