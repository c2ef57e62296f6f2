/*
 * Base activity that locates save folders and keeps a debug flag in a file, so static code can
 * read it without an activity instance. onCreate writes the subclass's isDebugInternal result to
 * is_debug.txt in the local path, and both isDebug overloads read it back. As a result they return
 * false before the first write and whenever the lock fails. onResume pulls shared data through
 * GenericDataClient, pushes login info when Credentials asks for it, and queues a purchase query.
 */
package com.galnetro.commons;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.ActivityResultNotifier;
import com.fennex.modules.FileUtility;
import com.fennex.modules.InAppManager;

public abstract class GalnetroActivity extends ActivityResultNotifier {
    private static final String DEBUG_SAVE_FILE = "/is_debug.txt";

    public static String getSavePath(boolean localFolder)
    {
        String root = localFolder ? FileUtility.getLocalPath() : getPublicPath();

        // The result ends with "/", so callers append a bare file name.
        return root + "/";
    }

    public static String getPublicPath()
    {
        // Below Android 11 (API 30) files go under Android/data/Galnetro/; from Android 11 on they
        // go directly under Galnetro/.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return FileUtility.getPublicPath() + "/Android/data/Galnetro/";
        }
        else {
            return FileUtility.getPublicPath() + "/Galnetro/";
        }
    }

    public static boolean isDebug()
    {
        if (!FileUtility.lockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE)) return false;

        String debug = FileUtility.getLockedFileContents(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);
        FileUtility.unlockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);

        boolean isDebug = false;
        // Boolean.parseBoolean treats only "true", in any case, as true; any other content gives
        // false.
        if (debug != null && !debug.isEmpty()) {
            isDebug = Boolean.parseBoolean(debug);
        }

        return isDebug;
    }

    public static boolean isDebug(Context context)
    {
        // Same as isDebug() but resolves the local path from the given context.
        if (!FileUtility.lockFile(FileUtility.getLocalPath(context) + DEBUG_SAVE_FILE)) return false;

        String debug = FileUtility.getLockedFileContents(FileUtility.getLocalPath(context) + DEBUG_SAVE_FILE);
        FileUtility.unlockFile(FileUtility.getLocalPath(context) + DEBUG_SAVE_FILE);

        boolean isDebug = false;
        if (debug != null && !debug.isEmpty()) {
            isDebug = Boolean.parseBoolean(debug);
        }

        return isDebug;
    }

    protected abstract boolean isDebugInternal();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the lock fails, writing is skipped and any earlier value stays in the file.
        if (!FileUtility.lockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE)) return;

        FileUtility.writeLockedFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE, String.valueOf(isDebugInternal()));
        FileUtility.unlockFile(FileUtility.getLocalPath() + DEBUG_SAVE_FILE);
    }

    @Override
    public void onResume() {
        super.onResume();

        GenericDataClient.pullAll(this);
        // Login info is pushed only when Credentials reports that a forced token push is needed,
        // and this happens after the pull.
        if (Credentials.needForceTokenPush(this)) {
            GenericDataClient.forcePushLoginInfo(this);
        }
        InAppManager.queueQueryPurchases();
    }

    @Override
    public String[] getRawResourcesFiles()
    {
        // Always empty, so this class lists no raw resource files.
        return new String[]{};
    }
}
