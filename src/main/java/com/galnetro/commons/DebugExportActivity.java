/*
 * Builds a zip of the app's private files folder, plus the public storage folder when the SDK is
 * below R, then offers it through a share chooser and, on Q and later, may also copy it into
 * shared Documents. onCreate shows a spinner and does all the work on one background thread.
 * createDebugZip walks each folder with addFolderToZip, which calls addFileToZip for each file and
 * returns every path it saw. Those paths are written to FileList.json, which is zipped as well.
 * The activity finishes whether or not a zip was made.
 */
package com.galnetro.commons;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

public class DebugExportActivity extends Activity {
    private static final String TAG = "DebugExportActivity";
    /**
     * Name of the zip inside the export folder and the suffix of the copy saved to Documents; each
     * export deletes the previous file of this name first.
     */
    private static final String DEBUG_FILE_NAME = "debug_export.zip";
    /**
     * Chunk size for both the BufferedInputStream and the read buffer in addFileToZip.
     */
    private static final int BUFFER_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by DebugHelper.exportDebugZip. False, which is also the default when the extra is
        // missing, keeps files under Resources or Thumbnails folders out of the zip while still
        // listing them.
        boolean addMedia = getIntent().getBooleanExtra(DebugHelper.EXTRA_MEDIA, false);

        // Replaces the content view with a spinner overlay that stays until finish().
        DebugHelper.addProgressBar(this);

        // Building the zip reads whole folder trees, so it runs off the main thread; sharing and
        // saving happen only once the zip file exists.
        new Thread(() -> {
            File exportZip = createDebugZip(DebugExportActivity.this, addMedia);
            if (exportZip != null && exportZip.exists()) {
                shareDebugInformation(DebugExportActivity.this, exportZip);
                // saveFileToDocuments relies on MediaStore RELATIVE_PATH, which needs Q, and it
                // narrows the condition further itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveFileToDocuments(DebugExportActivity.this, exportZip);
                }
            }
            // Reached on success and on failure alike, so a failed export just closes the spinner
            // without a message.
            finish();
        }).start();
    }

    /**
     * Wraps the zip in a content Uri from the app's FileProvider and opens a chooser for an
     * ACTION_SEND email. The authority built here must match the provider declared for the
     * package, or getUriForFile throws IllegalArgumentException.
     */
    private static void shareDebugInformation(Context context, File debugZip) {
        Uri uriFile = FileProvider.getUriForFile(context,
                context.getPackageName() + ".file_provider",
                debugZip);

        final Intent intent = new Intent();
        // The recipient depends on whether the app runs as a debug build.
        String recipient = GalnetroActivity.isDebug(context) ? "dev@company.example" : "support@company.example";
        String[] emails = new String[]{ recipient };
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_STREAM, uriFile);
        intent.setType("application/zip");
        // Putting the Uri in ClipData as well lets the read and write grant flags below reach
        // whichever app the user picks.
        intent.setClipData(ClipData.newRawUri("", uriFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Choose an app to send debug information to"));
    }

    /**
     * Copies the zip into shared Documents/<package name> through MediaStore, named
     * year-month-day_debug_export.zip with unpadded numbers. It runs on R and later, and on Q only
     * for debug builds; IO errors are logged and otherwise ignored.
     */
    private static void saveFileToDocuments(Context context, File debugZip) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || GalnetroActivity.isDebug(context)) {
            String packageName = context.getPackageName();
            Calendar calendar = Calendar.getInstance();
            try {
                ContentValues values = new ContentValues();
                // Calendar.MONTH is zero-based
                String datePrefix = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DATE);
                values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, datePrefix + "_" + DEBUG_FILE_NAME);
                values.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/zip");
                values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + packageName);

                // insert returns null when the provider rejects the row, and then nothing is
                // written.
                Uri destinationUri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);

                if (destinationUri != null) {
                    try (OutputStream output = context.getContentResolver().openOutputStream(destinationUri);
                         FileInputStream input = new FileInputStream(debugZip)) {
                        // openOutputStream can return null, in which case the copy is skipped.
                        if (output != null) {
                            FileUtils.copy(input, output);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to save file in document directory : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the zip under <external files dir>/debug/, or null when that folder can't be created
     * or any IO fails while writing. With public storage (SDK below R), entries are prefixed
     * internal/ and public/; otherwise the private files folder lands at the zip root.
     * DebugImportActivity expects the same layout when it copies files back.
     */
    private static File createDebugZip(Context context, boolean addMedia) {
        File fileDir = context.getFilesDir();

        String exportDirPath = context.getExternalFilesDir(null) + "/debug/";
        String exportFilePath = exportDirPath + DEBUG_FILE_NAME;

        File exportDir = new File(exportDirPath);
        if (!exportDir.exists()) {
            if (!exportDir.mkdirs()) return null;
        }

        File exportFile = new File(exportFilePath);
        // Leftovers from an earlier export are removed; the delete result is ignored because the
        // FileOutputStream below would truncate the file anyway.
        if (exportFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            exportFile.delete();
        }

        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(exportFilePath)))) {
            // Each folder yields a sorted set, so merging both trees gives one lexically sorted
            // list without duplicates, e.g. internal/a.txt before public/a.txt.
            SortedSet<String> fileList = addFolderToZip(DeviceUtility.canUsePublicStorage() ? "internal" : "", fileDir, out, addMedia);
            if (DeviceUtility.canUsePublicStorage()) {
                fileList.addAll(addFolderToZip("public", new File(GalnetroActivity.getPublicPath()), out, addMedia));
            }

            // FileList.json names every file seen, including media left out when addMedia is
            // false, and is stored at the zip root. It sits in the export folder beside the zip
            // only until it is deleted right after zipping.
            File outputJson = writeSetToFile(exportDir.getPath() + "/FileList.json", fileList);
            addFileToZip(outputJson.getName(), outputJson, out);
            //noinspection ResultOfMethodCallIgnored
            outputJson.delete();

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            Log.i(TAG, "createDebugZip got a FileNotFoundException, message : " + e.getMessage());
            e.printStackTrace();
            // Every failure returns null, which onCreate treats as no zip, so nothing is shared or
            // saved.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Log.i(TAG, "Debug zip created");

        return new File(exportFilePath);
    }

    /**
     * Serialises the set as a JSON array of strings, e.g. ["internal/a.txt","public/b.txt"], into
     * filename. Creation and write errors are only logged and the File is still returned, so a
     * missing file surfaces later as a FileNotFoundException from addFileToZip, which makes
     * createDebugZip return null.
     */
    private static File writeSetToFile(String filename, Set<String> data) {
        JSONArray array = new JSONArray(data);
        File outputJson = new File(filename);
        try {
            // createNewFile returns false when the file already exists; it is then deleted and
            // recreated empty.
            if (!outputJson.createNewFile()) {
                if (outputJson.delete()) {
                    //noinspection ResultOfMethodCallIgnored
                    outputJson.createNewFile();
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "Could not create the file : " + e.getMessage());
            e.printStackTrace();
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(outputJson));
            writer.write(array.toString());
            writer.close();
        } catch (Exception e) {
            Log.i(TAG, "Could not create the file : " + e.getMessage());
        }
        return outputJson;
    }

    /**
     * Stores one file as a zip entry named path. A ZipException, such as a duplicate entry name,
     * is logged and the file is skipped. Other IOExceptions, including a missing file, go to the
     * caller. Once opened, the input is closed in every case.
     */
    private static void addFileToZip(String path, File file, ZipOutputStream zip) throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        FileInputStream fi = new FileInputStream(file);
        BufferedInputStream bi = new BufferedInputStream(fi, BUFFER_SIZE);
        try {
            zip.putNextEntry(new ZipEntry(path));
            int count;
            while ((count = bi.read(data, 0, BUFFER_SIZE)) != -1) {
                zip.write(data, 0, count);
            }
        } catch (ZipException e) {
            Log.e(TAG, "DebugExportActivity could not add file " + path + " : " + e.getMessage());
        } finally {
            bi.close();
        }
    }

    /**
     * Recurses depth first, joining path and each name with "/", and returns the names of all
     * regular files found, whether or not they were zipped. If listFiles returns null, as for an
     * unreadable folder, requireNonNull throws a NullPointerException.
     */
    private static SortedSet<String> addFolderToZip(String path, File folder, ZipOutputStream zip, boolean addMedia) throws IOException {
        SortedSet<String> paths = new TreeSet<>();
        for (File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isDirectory()) {
                paths.addAll(addFolderToZip((path.isEmpty() ? "" : path + "/") + file.getName(), file, zip, addMedia));
            } else {
                // With an empty prefix the entry name has no leading "/", at any depth.
                String filePath = (path.isEmpty() ? "" : path + "/") + file.getName();
                paths.add(filePath);
                // The test looks at the parent path string. With addMedia false,
                // internal/Resources/img/a.png is listed but not zipped, and so is any file below
                // a folder whose name merely contains Resources.
                if (addMedia || (!path.contains("Resources") && !path.contains("Thumbnails"))) {
                    addFileToZip(filePath, file, zip);
                }
            }
        }
        return paths;
    }
}
