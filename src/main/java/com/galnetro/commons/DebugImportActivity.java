/*
 * Restores app files from a debug zip the user picks. onCreate shows a spinner and opens a zip
 * picker. On a worker thread, onActivityResult unpacks the pick into a temporary folder and reads
 * metadata.json. It checks that the metadata targets this device and package and names a known
 * action, then optionally clears the files folders and copies the unpacked tree over them. Every
 * failure goes through importFailure, which deletes the temporary folder, reports the reason and
 * finishes; success deletes the folder too and reports through DebugHelper.
 */
package com.galnetro.commons;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.galnetro.commons.api.credentials.Credentials;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugImportActivity extends Activity {
    private static final String TAG = "DebugImportActivity";
    /**
     * Request code matched in onActivityResult; any other code is treated as a failure.
     */
    private static final int ZIP_PICK = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugHelper.addProgressBar(this);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Limits the picker to content already on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, ZIP_PICK);
    }

    /**
     * Unpack folder; the trailing slash lets callers append file names directly, as in
     * getImportPath() + "metadata.json".
     */
    private String getImportPath() {
        return FileUtility.getLocalPath(this) + "/DebugImportUnzipped/";
    }

    private void deleteDirectoryContents(File currentFile) {
        Log.i(TAG, "Starting deleting directory content of: " + currentFile.getPath() + ", import path is: " + getImportPath());
        // Removes only the children, sparing the unpacked import folder; the directory itself stays.
        if (currentFile.isDirectory()) {
            for (File file : Objects.requireNonNull(currentFile.listFiles())) {
                // For ClearThenCopy, the unpacked folder is the source of the copy that follows,
                // so it must survive when it lies inside the folder being cleared.
                if (!file.equals(new File(getImportPath()))) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Deletes children before the directory itself, since File.delete fails on a non-empty
     * directory. Failures are ignored, and a null listing throws a NullPointerException.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : Objects.requireNonNull(fileOrDirectory.listFiles())) {
                deleteRecursive(child);
            }
        }

        Log.i(TAG, "Deleting file: " + fileOrDirectory.getPath());
        //noinspection ResultOfMethodCallIgnored
        fileOrDirectory.delete();
    }

    /**
     * Mirrors src onto dst recursively, creating folders as needed, and never copies the
     * metadata.json at the unpack root. An IOException stops the copy midway and leaves the files
     * already copied in place.
     */
    private void copyDirectory(File src, File dst, boolean overwriteFiles) throws IOException {
        if (src.isDirectory()) {
            Log.d(TAG, "Copying directory: " + src.getPath() + " to: " + dst.getPath());

            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Cannot create dir: " + dst.getAbsolutePath());
            }

            String[] children = Objects.requireNonNull(src.list());
            for (String child : children) {
                copyDirectory(new File(src, child), new File(dst, child), overwriteFiles);
            }
        }
        else if (src.getPath().equals(getImportPath() + "metadata.json")) {
            //do nothing
        }
        else {
            File dstParent = dst.getParentFile();
            if ((dstParent != null) && (!dstParent.exists())) {
                if (!dstParent.mkdirs()) {
                    throw new IOException("Cannot create dir: " + dstParent.getAbsolutePath());
                }
            }

            // With overwriteFiles false, an existing destination is kept, so CopyWithoutOverwrite
            // only adds files that are missing.
            if (!overwriteFiles && dst.exists()) {
                Log.d(TAG, "Skipping file: " + src.getPath() + " because " + dst.getPath() + " already exists");
                return;
            }

            Log.d(TAG, "Copying file: " + src.getPath() + " to: " + dst.getPath());
            try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Common exit for every error, called from both the UI thread and the worker thread;
     * DebugHelper posts any toast to the UI thread.
     */
    private void importFailure(String errorMessage) {
        Log.e(TAG, errorMessage);
        deleteRecursive(new File(getImportPath()));
        DebugHelper.onImportFailure(this, errorMessage);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not read; a pick that comes back without an Intent or a Uri fails in the
        // checks below.
        if (requestCode != ZIP_PICK) {
            importFailure("Bad request code " + requestCode + ", not handling activity result");
            return;
        }

        if (data == null) {
            importFailure("Zip data is null");
            return;
        }

        Log.i(TAG, "Starting zip file import...");
        Uri zipFile = data.getData();

        if (zipFile == null) {
            importFailure("Zip result data is null");
            return;
        }

        // Unzipping and copying run on a worker thread; inside the lambda, this still refers to
        // the activity.
        new Thread(() -> {
            if (!ZipHelper.uncompressUriFull(DebugImportActivity.this, zipFile, getImportPath())) {
                importFailure("Could not unzip file: " + zipFile.toString());
                return;
            }

            Log.i(TAG, "Files in: " + getImportPath() + ": ");
            // Logs the top-level names for diagnosis; a null listing throws a NullPointerException
            // here.
            for (File f : Objects.requireNonNull(new File(getImportPath()).listFiles())) {
                Log.i(TAG, "  " + f.getName());
            }

            File metadata = new File(getImportPath(), "metadata.json");
            if (!metadata.exists()) {
                importFailure("No metadata present at path: " + getImportPath() + "metadata.json");
                return;
            }
            // The content is read between lockFile and unlockFile; null or empty content counts as
            // a failure.
            FileUtility.lockFile(getImportPath() + "metadata.json");
            String metadataContent = FileUtility.getLockedFileContents(getImportPath() + "metadata.json");
            FileUtility.unlockFile(getImportPath() + "metadata.json");

            if (metadataContent == null || metadataContent.isEmpty()) {
                importFailure("metadata.json present at path: " + getImportPath() + "metadata.json is empty");
                return;
            }

            try {
                // Expected shape: {"device": this device's unique ID, "package": this app's
                // package name, "action": one of the three names below}; any other keys are
                // ignored.
                JSONObject metadataJson = new JSONObject(metadataContent);

                if (!metadataJson.has("device")) {
                    importFailure("Error: metadata file doesn't specify a device: " + metadataContent);
                    return;
                }
                if (!metadataJson.has("action")) {
                    importFailure("Error: metadata file doesn't specify an action: " + metadataContent);
                    return;
                }
                String action = metadataJson.getString("action");
                if (!action.equals("ClearThenCopy") && !action.equals("CopyWithOverwrite") && !action.equals("CopyWithoutOverwrite")) {
                    importFailure("Error: metadata action \"" + action + "\" is not recognized (available actions: ClearThenCopy, CopyWithOverwrite, CopyWithoutOverwrite): " + metadataContent);
                    return;
                }
                if (!metadataJson.has("package")) {
                    importFailure("Error: metadata file doesn't specify a package: " + metadataContent);
                    return;
                }
                String targetDevice = metadataJson.getString("device");
                String targetPackage = metadataJson.getString("package");

                // The device check runs after the action checks, so a bad action is reported even
                // for another device. getUniqueDeviceID can throw IllegalAccessException, which is
                // caught below.
                if (!targetDevice.equals(Credentials.getUniqueDeviceID(this))) {
                    importFailure("Current device: " + Credentials.getUniqueDeviceID(this) + " doesn't match target device: " + targetDevice);
                    return;
                }
                if (!targetPackage.equals(getPackageName())) {
                    importFailure("Current app: " + getPackageName() + " doesn't match target app: " + targetPackage);
                    return;
                }

                // Empties the private files folder, and below R the public folder too, before
                // copying.
                if (action.equals("ClearThenCopy")) {
                    deleteDirectoryContents(getFilesDir());
                    if (DeviceUtility.canUsePublicStorage()) {
                        deleteDirectoryContents(new File(GalnetroActivity.getPublicPath()));
                    }
                }

                // ClearThenCopy and CopyWithOverwrite give true; CopyWithoutOverwrite gives false.
                boolean overwriteFiles = !action.equals("CopyWithoutOverwrite");

                //start copying
                if (DeviceUtility.canUsePublicStorage()) {
                    copyDirectory(new File(getImportPath(), "public/"), new File(GalnetroActivity.getPublicPath()), overwriteFiles);
                    copyDirectory(new File(getImportPath(), "internal/"), getFilesDir(), overwriteFiles);
                }
                else {
                    copyDirectory(new File(getImportPath()), getFilesDir(), overwriteFiles);
                }

                //delete temp folder
                deleteRecursive(new File(getImportPath()));
            } catch (JSONException e) {
                e.printStackTrace();
                importFailure("Error parsing metadata file with content: " + metadataContent);
                return;

            } catch (IllegalAccessException e) {
                e.printStackTrace();
                importFailure("Error parsing metadata file because device ID couldn't be acquired");
                return;
            } catch (IOException e) {
                e.printStackTrace();
                importFailure("Error when copying files to import");
                return;
            }

            Log.i(TAG, "Import successful!");
            DebugHelper.onImportSuccess(this);
            finish();
        }).start();
    }
}
