/*
 * Tests file exchange between Galnetro apps through FileProvider URIs: incoming SEND_FILE
 * broadcasts are copied into received_resources and the sender's file is deleted, names that leave
 * that folder are refused, a broken sender stream leaves no partial copy, and outgoing content and
 * files are offered to another package with the name, type and readable URI the receiver needs.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.galnetro.AgendaHost;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ContentSharerTest extends AgendaHost {
    /**
     * Reads a content URI fully through the app's ContentResolver, as a receiving app would.
     */
    private String readUri(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void receivedFileLandsInReceivedResources() {
        // The other app's file, offered through a content URI that can be read and deleted.
        File offered = new File(app.getExternalFilesDir(null), "exposed_resources/42.json");
        write(offered.getPath(), "{\"a\":1}");
        // The authority must match the file provider declared for Agenda, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(app, "com.galnetro.agenda.file_provider", offered);
        // Robolectric registers manifest receivers by action only, so the other app's broadcast is
        // sent here without its type.
        Intent send = new Intent("com.galnetro.agenda.SEND_FILE").putExtra(Intent.EXTRA_STREAM, uri);

        // A name with "../" would land outside received_resources; nothing is written there and
        // the offered file is not deleted.
        app.sendBroadcast(send.putExtra("file", "../escaped.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(app.getExternalFilesDir(null), "escaped.json").exists());
        assertTrue(offered.exists());

        // putExtra replaces the earlier "file" extra on the same intent, so this send differs only
        // by its name.
        app.sendBroadcast(send.putExtra("file", "42.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // After a successful copy the receiver deletes the sender's file through the URI.
        assertFalse(offered.exists());
        // loadFileFor takes the number and reads "42.json" from the received files; after
        // cleanFile it returns "".
        assertEquals("{\"a\":1}", ContentSharer.loadFileFor(42));
        ContentSharer.pullFile("42.json", local("copied/42.json"));
        assertEquals("{\"a\":1}", read(local("copied/42.json")));
        ContentSharer.cleanFile("42.json");
        assertEquals("", ContentSharer.loadFileFor(42));
    }

    @Test
    public void aCopyThatFailsPartwayKeepsNothingAndLeavesTheSendersFile() {
        Uri uri = Uri.parse("content://com.galnetro.voice.file_provider/exposed_resources/44.json");
        // The stream yields 2000 spaces and then throws, so the copy fails after part of the data
        // is written.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new InputStream() {
            private int sent;
            @Override
            public int read() throws IOException {
                if (sent++ < 2000) return ' ';
                throw new IOException("the sender's stream broke");
            }
        });
        app.sendBroadcast(new Intent("com.galnetro.agenda.SEND_FILE").putExtra(Intent.EXTRA_STREAM, uri).putExtra("file", "44.json"));
        shadowOf(Looper.getMainLooper()).idle();
        // The partial file is removed, and the URI is not in the deleted list, so the sender keeps
        // its file.
        assertFalse(new File(app.getExternalFilesDir(null), "received_resources/44.json").exists());
        assertFalse(shadowOf(app.getContentResolver()).getDeletedUris().contains(uri));
    }

    @Test
    public void contentAndFilesAreSentThroughTheFileProvider() throws IOException {
        // saveToFile sends content as a file: the action is the target package plus ".SEND_FILE",
        // the intent is limited to that package and its type is application/json.
        ContentSharer.saveToFile("com.galnetro.launcher", 43, "{\"b\":2}");
        Intent sent = lastBroadcast();
        assertEquals("com.galnetro.launcher.SEND_FILE", sent.getAction());
        assertEquals("com.galnetro.launcher", sent.getPackage());
        assertEquals("43.json", sent.getStringExtra("file"));
        assertEquals("application/json", sent.getType());
        assertEquals("{\"b\":2}", readUri(sent.getParcelableExtra(Intent.EXTRA_STREAM)));

        String picture = new File(app.getCacheDir(), "pic.png").getAbsolutePath();
        write(picture, "png");
        ContentSharer.pushFile("com.galnetro.launcher", picture);
        sent = lastBroadcast();
        // For a file directly in the cache dir, pushFile sends the name "/pic.png", leading slash
        // included.
        assertEquals("/pic.png", sent.getStringExtra("file"));
        assertEquals("png", readUri(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
