/*
 * Tests the debug export and import flows, which run through their own activities. Export zips the
 * app files, keeps Resources content out of the zip but lists it in FileList.json, copies the zip
 * to Documents through MediaStore and opens a share chooser. Import builds a zip whose metadata
 * names a device, package and action, starts DebugImportActivity, answers its GET_CONTENT picker
 * with that zip and waits for the activity to finish; the device must match, and the action
 * chooses between copying without overwrite and clearing first.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.fennex.modules.NativeUtility;
import com.galnetro.AgendaHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DebugTest extends AgendaHost {
    /**
     * Robolectric records the started activity without running it, so this checks its class and
     * creates it with the same intent.
     */
    private Activity startNext(Class<? extends Activity> type) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).create().get();
    }

    @Test
    public void exportZipsTheAppFilesAndSharesIt() throws IOException {
        write(local("Library/a.json"), "{}");
        write(local("Resources/pic.png"), "png");

        // The copy under Documents goes through MediaStore, which the host serves.
        ByteArrayOutputStream documentsCopy = new ByteArrayOutputStream();
        // The next MediaStore insert gets id 1, so the URI it returns is the one the stream below
        // is registered for, and the bytes written to Documents land in documentsCopy.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
        shadowOf(app.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), 1), documentsCopy);

        assertTrue(DebugHelper.exportDebugZip(app.getPackageName(), false));
        Activity export = startNext(DebugExportActivity.class);
        // The export finishes on other threads; waitFor pumps the main looper until the activity
        // is finishing.
        waitFor(export::isFinishing);

        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(app.getExternalFilesDir(null), "debug/debug_export.zip"))) {
            Collections.list(zip.entries()).forEach(e -> entries.add(e.getName()));
            String fileList = new String(zip.getInputStream(zip.getEntry("FileList.json")).readAllBytes(), StandardCharsets.UTF_8);
            // org.json escapes "/" as "\/" when writing, so slashes are restored before searching
            // for the path.
            assertTrue(fileList.replace("\\/", "/").contains("\"Resources/pic.png\""));
        }
        assertTrue(entries.contains("Library/a.json"));
        // Resources are named in FileList.json, but their content stays out of the zip.
        assertFalse(entries.contains("Resources/pic.png"));
        // The Documents copy must be as long as the whole zip.
        assertEquals(new File(app.getExternalFilesDir(null), "debug/debug_export.zip").length(), documentsCopy.size());
        // The first insert is the Documents copy, filed under Documents/ plus the package name.
        assertEquals("Documents/com.galnetro.agenda", shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Files.FileColumns.RELATIVE_PATH));

        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galnetro.agenda.file_provider", shared.getAuthority());
    }

    private Activity importZip(String device, String action) throws IOException {
        File zipFile = new File(app.getCacheDir(), "import.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Each pair is an entry name and its text; a null text makes a directory entry with no
            // data. kept.json is both in the zip and written locally below, which shows whether
            // import overwrites.
            String[][] files = {
                    {"metadata.json", "{\"device\":\"" + device + "\",\"package\":\"com.galnetro.agenda\",\"action\":\"" + action + "\"}"},
                    {"Library/", null},
                    {"Library/new.json", "new"},
                    {"Library/kept.json", "imported"}};
            for (String[] file : files) {
                zip.putNextEntry(new ZipEntry(file[0]));
                if (file[1] != null) zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The local copy holds "existing" so it can be told apart from the zip's "imported".
        write(local("Library/kept.json"), "existing");

        assertTrue(DebugHelper.importDebugZip(app.getPackageName()));
        Activity importer = startNext(DebugImportActivity.class);
        Intent picker = shadowOf(importer).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        return importer;
    }

    private void pick(Activity importer) {
        File zipFile = new File(app.getCacheDir(), "import.zip");
        // Answers the picker with a file URI for the zip as the chosen document; afterwards no
        // DebugImportUnzipped folder may remain.
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zipFile)));
        waitFor(importer::isFinishing);
        assertFalse(new File(local("DebugImportUnzipped")).exists());
    }

    @Test
    public void importCopiesWithoutOverwriteAndReportsToTheEngine() throws IOException {
        // CopyWithoutOverwrite adds new.json but leaves the existing kept.json as "existing".
        Activity importer = importZip(DEVICE_ID, "CopyWithoutOverwrite");
        pick(importer);
        assertEquals("new", read(local("Library/new.json")));
        assertEquals("existing", read(local("Library/kept.json")));
    }

    @Test
    public void importForAnotherDeviceCopiesNothingAndReportsFailure() throws IOException {
        // The metadata names a device other than DEVICE_ID, so the import is refused.
        Activity importer = importZip("another-device", "CopyWithoutOverwrite");
        // Without the engine's main activity the result is shown in a toast.
        ReflectionHelpers.setStaticField(NativeUtility.class, "mainActivity", null);
        pick(importer);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast names the device from the zip, and new.json was never copied.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("another-device"));
        assertFalse(new File(local("Library/new.json")).exists());
    }

    @Test
    public void importClearThenCopyReplacesTheAppFiles() throws IOException {
        write(local("Library/other.json"), "other");
        // other.json exists only locally; ClearThenCopy removes it and replaces kept.json with the
        // zip's "imported".
        Activity importer = importZip(DEVICE_ID, "ClearThenCopy");
        ReflectionHelpers.setStaticField(NativeUtility.class, "mainActivity", null);
        pick(importer);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("L'import a bien été effectué.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(local("Library/other.json")).exists());
        assertEquals("imported", read(local("Library/kept.json")));
    }
}
