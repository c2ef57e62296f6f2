/*
 * Unpacks a zip opened through the ContentResolver into a folder, one entry at a time: each
 * entry's folder is created first, directory entries stop there, and file entries are streamed out
 * in 1 KB chunks. Any exception, from opening the URI to writing a file, is logged and turned into
 * false, so files written before the failure stay on disk.
 */
package com.galnetro.commons;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {
    private static final String TAG = "ZipHelper";

    /**
     * Unpacks every entry of the zip read through the ContentResolver under destFolder, created
     * when missing, folders included. Returns false on any failure.
     */
    public static boolean uncompressUriFull(Context context, Uri zip, String destFolder) {
        try (InputStream in = context.getContentResolver().openInputStream(zip);
             ZipInputStream zipStream = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while ((entry = zipStream.getNextEntry()) != null) {
                File file = new File(destFolder, entry.getName());
                // A directory entry such as "Library/" needs only itself created, while a file
                // entry such as "Library/a.json" needs its parent, so both go through the same
                // mkdirs check.
                File folder = entry.isDirectory() ? file : file.getParentFile();
                if (!folder.exists() && !folder.mkdirs()) return false;
                if (entry.isDirectory()) continue;

                try (OutputStream out = new FileOutputStream(file)) {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole zip, so each file receives only its own bytes.
                    while ((len = zipStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Could not uncompress " + zip + ": " + e);
            return false;
        }
    }
}
