/*
 * Schedules and cancels reminders in a separate launcher app through explicit broadcasts. plan
 * packs the reminder fields into an intent and attaches its picture. exposeResource copies the
 * picture, from a file path or from assets/, into an external folder, and the resulting
 * FileProvider Uri is granted to the launcher. fileCache, shared by the static methods, maps
 * picture names to the latest reminder timestamp; unplan empties it, so later plans attach
 * pictures again.
 */
package com.galnetro.commons;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fennex.modules.NativeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Sends plan and unplan broadcasts to com.galnetro.launcher. Pictures go through the FileProvider,
 * and a picture name still pending is not sent again.
 */
public class LauncherReminder {
    /**
     * Subfolder of the external files folder that holds copied pictures; the FileProvider must
     * expose it for getUriForFile to succeed.
     */
    private static final String EXPOSED_FILE_PATH = "reminder_files/";
    /**
     * Maps a picture name to the largest reminder timestamp, in seconds, it was sent with.
     */
    private static final HashMap<String, Long> fileCache = new HashMap<>();

    /**
     * isFileCached compares timestamp with the current time in seconds, so it is expected in
     * seconds. context is the main activity, and pictureUrl must contain a "/".
     */
    public static void plan(long timestamp, String text, String title, String url, int id, String pictureUrl, boolean instant, int actionIcon, int sound) {
        Context context = NativeUtility.getMainActivity();

        Intent intent = new Intent("com.galnetro.launcher.PLAN_REMINDER");
        intent.putExtra("text", text);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("uid", id);
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("instant", instant);
        intent.putExtra("actionIcon", actionIcon);
        intent.putExtra("sound", sound);

        // Keeps the last "/", so "assets/img/cat.png" gives "/cat.png"; that name, slash included,
        // is both the cache key and the picture extra.
        String pictureName = pictureUrl.substring(pictureUrl.lastIndexOf("/"));
        // Example: a name stored with 2000 while now is 1500 counts as cached, so only the name
        // and cachedPicture are sent, with no Uri or grant.
        if (isFileCached(pictureName)) {
            intent.putExtra("cachedPicture", true);
            intent.putExtra("picture", pictureName);
        }
        else {
            File pictureFile = exposeResource(context, pictureUrl);
            if (pictureFile != null) {
                // Keeps the larger of the old and new timestamps, so a picture stays cached until
                // its latest reminder time has passed.
                addFileToCache(pictureName, timestamp);

                try {
                    Uri uriFile = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".file_provider",
                            pictureFile);
                    // Grants the launcher package direct access to the Uri, in addition to the
                    // flags set on the intent.
                    context.grantUriPermission("com.galnetro.launcher",uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uriFile);
                    intent.setType(getMimeType(pictureUrl));
                    intent.setClipData(ClipData.newRawUri("", uriFile));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra("picture", pictureName);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        intent.setPackage("com.galnetro.launcher");
        context.sendBroadcast(intent);
    }

    public static void unplan(int[] ids) {
        // Clears the whole cache, not only the given ids, so the next plan for any reminder sends
        // its picture again.
        clearCache();

        Context context = NativeUtility.getMainActivity();

        Intent intent = new Intent("com.galnetro.launcher.UNPLAN_REMINDER");
        intent.setPackage("com.galnetro.launcher");
        intent.putExtra("uids", ids);
        context.sendBroadcast(intent);
    }

    private static void addFileToCache(String fileName, Long timestamp) {
        if (!fileCache.containsKey(fileName) || fileCache.get(fileName) < timestamp) {
            fileCache.put(fileName, timestamp);
        }
    }

    private static void clearCache() {
        fileCache.clear();
    }

    /**
     * Cache entries are in seconds, so the milliseconds from getTimestampNow are divided by 1000
     * before comparing.
     */
    private static boolean isFileCached(String name) {
        long now = DeviceUtility.getTimestampNow() / 1000L;
        return fileCache.containsKey(name) && fileCache.get(name) > now;
    }

    /**
     * Returns the copy in reminder_files, copying only on first use: an existing file with the
     * same base name is returned as is, without comparing contents. Returns null when the folder
     * can't be created or the copy fails.
     */
    private static File exposeResource(Context context, String resourcePath) {
        String baseName = resourcePath.substring(resourcePath.lastIndexOf("/"));
        File exposedPath = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FILE_PATH);
        if (!exposedPath.exists()) {
            if (!exposedPath.mkdirs()) {
                return null;
            }
        }
        File destinationFile = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FILE_PATH + baseName);
        if (!destinationFile.exists()) {
            return copyFile(context, resourcePath, destinationFile);
        }
        return destinationFile;
    }

    /**
     * Looks up the type from the url's extension through MimeTypeMap; null when none is known.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Opens source as a file path first. On FileNotFoundException, a source starting with assets/
     * is opened from the app's assets without that 7-character prefix, e.g. assets/img/cat.png as
     * img/cat.png. Any error is logged and returns null.
     */
    private static File copyFile(Context context, String source, File dest) {
        String basename = source.substring(source.lastIndexOf("/"));

        try {
            InputStream in;
            try {
                in = new FileInputStream(source);
            }
            catch (FileNotFoundException e) {
                //if the source is not a file, try it as an asset
                if (source.startsWith("assets/")) {
                    in = context.getAssets().open(source.substring(7));
                }
                else {
                    throw e;
                }
            }
            try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
                // Transfer bytes from in to out.
                byte[] buf = new byte[1024];
                int len;
                while ((len = input.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            return dest;
        } catch (Exception e) {
            Log.i("FileUtility", "Could not move file : " + basename);
            e.printStackTrace();
            return null;
        }
    }
}
