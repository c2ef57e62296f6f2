/*
 * Copies files between the app's own storage and a shared library folder, and resolves paths
 * inside that folder. The shared location comes from GalnetroActivity.getSavePath: "SharedLibrary"
 * under public storage when public storage is preferred, otherwise "Library" under internal
 * storage. pushFile looks for its source in the app's local path, then in the expansion folder for
 * the screen class, then at the raw path, and finally falls back to the app assets. pullFile
 * copies the other way into the local path. Both report failure by returning false instead of
 * throwing.
 */
package com.galnetro.commons;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SharedFolderWrapper {
    /**
     * Always points at the public "SharedLibrary" folder, unlike getAbsoluteSharedPath. A missing
     * public access only throws in debug builds; otherwise the path is returned anyway.
     */
    public static String getSharedLibraryPath(String path)
    {
        if(!DeviceUtility.canUsePublicStorage() && GalnetroActivity.isDebug())
            throw new AssertionError("Cannot use SharedLibrary without public storage access");

        return GalnetroActivity.getSavePath(false) + "SharedLibrary" + File.separator + path;
    }

    public static String getAbsoluteSharedPath(String path)
    {
        // The storage choice picks both the root and the folder name: public gives SharedLibrary,
        // internal gives Library.
        return GalnetroActivity.getSavePath(!DeviceUtility.shouldUsePublicStorage()) + (DeviceUtility.shouldUsePublicStorage() ? "SharedLibrary" : "Library") + File.separator + path;
    }

    private static String getAbsoluteAppPath(String path)
    {
        return FileUtility.getLocalPath() + File.separator + path;
    }

    private static String getAbsoluteExpansionPath(String path, Context context)
    {
        return FileUtility.getLocalPath() + File.separator + "Expansion" + File.separator + getResourcesFolder(context) + File.separator + path;
    }

    /**
     * Chooses the asset folder from the screen size. It uses the maximum window bounds on Android
     * R and later, and the default display size before that. In portrait, 720x1280 is not above
     * 1280 tall, so it is not ipadhd, but 1280>640 and 720>480 make it "ipad".
     */
    private static String getResourcesFolder(Context context)
    {
        Point size = new Point();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = wm.getMaximumWindowMetrics();
            size.x = metrics.getBounds().width();
            size.y = metrics.getBounds().height();
        } else {
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
        }

        int orientation = context.getResources().getConfiguration().orientation;
        boolean isTablet;
        // Each test compares the long side to 1280 or 640 and the short side to 800 or 480, so the
        // axes swap with orientation. In landscape, 1920x1200 gives "ipadhd" and 1024x600 gives
        // "ipad".
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(size.x > 1280 && size.y > 800) return "ipadhd";
            isTablet = size.x > 640 && size.y > 480;
        } else {
            if(size.y > 1280 && size.x > 800) return "ipadhd";
            isTablet = size.y > 640 && size.x > 480;
        }

        return isTablet ? "ipad" : "iphone";
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the number of bytes each read
     * returned.
     */
    private static void copyStream(InputStream st, OutputStream os) throws IOException
    {
        byte[] buffer = new byte[1024];
        int index;

        while((index = st.read(buffer)) != -1)
        {
            os.write(buffer, 0, index);
        }
    }

    /**
     * Close errors are swallowed so that the finally blocks cannot replace the copy's result.
     */
    private static void closeStream(InputStream st)
    {
        if(st != null)
            try {
                st.close();
            } catch (Exception e) {

            }
    }

    /**
     * Flushes before closing so buffered bytes reach the file.
     */
    private static void closeStream(OutputStream st)
    {
        if(st != null)
            try {
                st.flush();
                st.close();
            } catch (Exception e) {

            }
    }

    public static String getPath()
    {
        // With an empty path the result is the shared folder itself, ending in a separator.
        return getAbsoluteSharedPath("");
    }

    public static String getPublicPath()
    {
        return getSharedLibraryPath("");
    }

    public static boolean pushFile(String path, String sharedPath)
    {
        return pushFile(path, sharedPath, NativeUtility.getMainActivity());
    }

    public static boolean pushFile(String path, String sharedPath, Context context)
    {
        String localPath = getAbsoluteAppPath(path);
        File localFile = new File(localPath);
        // Fallback order: app local path, then the expansion folder for the screen class, then the
        // path taken as given.
        if(!localFile.exists()) {
            localPath = getAbsoluteExpansionPath(path, context);
            localFile = new File(localPath);
        }

        if(!localFile.exists()) {
            localPath = path;
            localFile = new File(localPath);
        }

        String destinationPath = getAbsoluteSharedPath(sharedPath);
        // The parent folder is everything before the last separator; getAbsoluteSharedPath always
        // adds one, and the folder must exist before FileOutputStream can create the file.
        File destinationFolder = new File(destinationPath.substring(0, destinationPath.lastIndexOf(File.separator)));
        if(!destinationFolder.exists())
            if(!destinationFolder.mkdirs())
                return false;

        FileOutputStream fos = null;
        InputStream st = null;
        try {
            // When no file was found at any location, the file is read from the assets under the
            // screen-class folder; a missing asset throws and gives false.
            if(localFile.exists())
                st = new FileInputStream(localPath);
            else {
                st = context.getAssets().open(getResourcesFolder(context) + File.separator + path);
            }

            File destinationFile = new File(destinationPath);
            // Any existing destination is deleted so that it is replaced rather than kept.
            if (destinationFile.exists())
                destinationFile.delete();
            fos = new FileOutputStream(destinationPath);
            copyStream(st, fos);

        } catch(Exception e) {
            Log.e("SharedFolderWrapper", "Could not push file " + path + " to shared folder");
            e.printStackTrace();
            return false;
        } finally {
            closeStream(st);
            closeStream(fos);
        }

        return true;
    }

    public static boolean pullFile(String sharedPath, String path)
    {
        return pullFile(sharedPath, path, NativeUtility.getMainActivity());
    }


    public static boolean pullFile(String sharedPath, String path, Context context)
    {
        String localPath = getAbsoluteAppPath(path);
        // Creates the local parent folder first; if that fails, nothing is copied.
        File localFileFolder = new File(localPath.substring(0, localPath.lastIndexOf(File.separator)));
        if(!localFileFolder.exists())
            if(!localFileFolder.mkdirs())
                return false;

        String destinationPath = getAbsoluteSharedPath(sharedPath);
        File destinationFile = new File(destinationPath);
        // A missing shared file gives false and leaves the local copy untouched.
        if(!destinationFile.exists())
            return false;

        FileOutputStream fos = null;
        FileInputStream st = null;
        try {
            st = new FileInputStream(destinationPath);

            File localFile = new File(localPath);
            // Any existing local file is removed before the shared copy replaces it.
            if (localFile.exists())
                localFile.delete();
            fos = new FileOutputStream(localPath);
            copyStream(st, fos);

        } catch(Exception e) {
            Log.e("SharedFolderWrapper", "Could not pull file " + sharedPath + " from shared folder");
            e.printStackTrace();
            return false;
        } finally {
            closeStream(st);
            closeStream(fos);
        }

        return true;
    }

    /**
     * Always returns true; the recursive delete means the path may name a whole folder.
     */
    public static boolean removeFile(String path)
    {
        File f = new File(getAbsoluteSharedPath(path));
        FileUtility.deleteRecursive(f);
        return true;
    }
}
