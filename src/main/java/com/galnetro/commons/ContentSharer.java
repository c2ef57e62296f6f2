/*
 * Exchanges files with other packages through FileProvider URIs and broadcasts. Outgoing files are
 * written or copied into exposed_resources under the external files directory.
 * sendBroadCastForFile then grants URI access and broadcasts "<package>.SEND_FILE" with the URI
 * and the file name. Incoming broadcasts reach onReceive, which copies the stream into
 * received_resources and deletes the sender's URI once the copy exists. loadFileFor, pullFile and
 * cleanFile then read, move out or delete those received files. The static entry points depend on
 * NativeUtility.getMainActivity and return early when it is null.
 */
package com.galnetro.commons;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fennex.modules.ActivityResultNotifier;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContentSharer extends BroadcastReceiver {

    /**
     * Both folders are relative to getExternalFilesDir(null).
     */
    private static final String RECEIVED_FOLDER = "received_resources/";
    private static final String EXPOSED_FOLDER = "exposed_resources/";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getExtras() == null) {
            return;
        }
        // Only intents that carry an EXTRA_STREAM URI are handled; the "file" extra names the
        // local copy.
        if (intent.getExtras().getParcelable(Intent.EXTRA_STREAM) != null) {
            String fileName = intent.getExtras().getString("file");

            Uri uri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);

            // The sender's URI is deleted only once the local file exists, so a failed pull leaves
            // the sender's copy in place.
            if (uri != null && pullFromExternalApp(context, uri, fileName)) {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    public static void saveToFile(String receiverPackage, int contentID, String contents)
    {
        if (NativeUtility.getMainActivity() == null) return;
        Context context = NativeUtility.getMainActivity();
        // The name comes from the content id, so id 42 becomes "42.json"; existing contents are
        // overwritten.
        String fileName = contentID + ".json";

        String destString = context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER + fileName;
        // If the lock fails, nothing is written and nothing is sent.
        if (!FileUtility.lockFile(destString)) return;
        FileUtility.writeLockedFile(destString, contents);
        FileUtility.unlockFile(destString);

        File dest = new File(destString);
        // The broadcast goes out only if the file exists after the write.
        if (dest.exists()) {
            sendBroadCastForFile(context, receiverPackage, dest, fileName);
        }
    }

    public static void pushFile(String receiverPackage, String source)
    {
        if (NativeUtility.getMainActivity() == null) return;
        ActivityResultNotifier context = NativeUtility.getMainActivity();

        File dest = exposeResource(context, source);
        if (dest != null && dest.exists()) {
            // The name is taken from the last "/" on and keeps the slash, so "assets/img/a.png"
            // gives "/a.png"; source is expected to contain a "/".
            sendBroadCastForFile(context, receiverPackage, dest, source.substring(source.lastIndexOf("/")));
        }
    }

    private static void sendBroadCastForFile(Context context, String receiverPackage, File file, String fileName)
    {
        // The authority is the package name plus ".file_provider", which has to match the
        // FileProvider this app declares.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".file_provider", file);
        // Access is granted to the receiver package directly and also through the flags on the
        // intent, covering both read and write.
        context.grantUriPermission(receiverPackage, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Intent intent = new Intent(receiverPackage + ".SEND_FILE");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(getMimeType(fileName));
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("file", fileName);
            // setPackage limits delivery to the receiver package, which must listen for its own
            // "<package>.SEND_FILE" action.
            intent.setPackage(receiverPackage);
            context.sendBroadcast(intent);
        }
        catch (IllegalArgumentException e)
        {
            // If the broadcast cannot be built or sent, the exposed file is removed rather than
            // left shared.
            e.printStackTrace();
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    private static String getMimeType(String url)
    {
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        String type = null;
        if (ext != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        // JSON gets an explicit type in case MimeTypeMap has no mapping for the "json" extension.
        if (type == null) {
            if (ext.equals("json")) {
                type = "application/json";
            }
        }
        return type;
    }

    private static File exposeResource(Context context, String sourceString)
    {
        // As in pushFile, the name keeps its leading slash, e.g. "/a.png".
        String fileName = sourceString.substring(sourceString.lastIndexOf("/"));

        File dir = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER);
        if (!dir.exists()
                && !dir.mkdirs()) {
            // Returns null when the exposed folder cannot be created.
            return null;
        }
        File dest = new File(context.getExternalFilesDir(null) + File.separator + EXPOSED_FOLDER + fileName);
        // An existing exposed copy is reused as it is, without copying from the source again.
        if (!dest.exists()) {
            return copyFile(context, sourceString, dest);
        }
        return dest;
    }

    public static String loadFileFor(int contentID)
    {
        if (NativeUtility.getMainActivity() == null) return "";
        Context context = NativeUtility.getMainActivity();
        String fileName = contentID + ".json";

        // Reads the received copy for a content id; returns an empty string when the file is
        // missing or its lock cannot be taken.
        String destString = context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileName;
        File file = new File(destString);
        if (!file.exists()) return "";

        if (!FileUtility.lockFile(destString)) return "";
        String json = FileUtility.getLockedFileContents(destString);
        FileUtility.unlockFile(destString);

        return json;
    }

    public static void pullFile(String source, String destString)
    {
        if (NativeUtility.getMainActivity() == null) return;
        Context context = NativeUtility.getMainActivity();

        // source is relative to the received folder, while destString is a full path whose parent
        // folder is created when needed.
        String sourceString = context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + source;
        if (destString.contains("/")) {
            File dir = new File(destString.substring(0, destString.lastIndexOf("/")));
            if (!dir.exists()
                    && !dir.mkdirs()) {
                return;
            }
        }
        File dest = new File(destString);
        // An existing destination is deleted so the copy replaces it; the received file stays
        // until cleanFile removes it.
        if (dest.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
        }
        copyFile(context, sourceString, dest);
    }

    public static void cleanFile(String source)
    {
        if (NativeUtility.getMainActivity() == null) return;

        // Deletes the received file named by source, relative to the received folder.
        String sourceString = NativeUtility.getMainActivity().getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + source;
        //noinspection ResultOfMethodCallIgnored
        new File(sourceString).delete();
    }

    /**
     * Returns true when the destination exists afterward, including a file received earlier that
     * is left untouched.
     */
    private static boolean pullFromExternalApp(Context context, Uri source, String fileName)
    {
        File dir = new File(context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER);
        if (!dir.exists()
                && !dir.mkdirs()) {
            return false;
        }
        File dest = new File(context.getExternalFilesDir(null) + File.separator + RECEIVED_FOLDER + fileName);
        // Names that resolve outside the folder are refused. Example: folder /x/received_resources
        // with name "../a.json" resolves to /x/a.json, which lacks the prefix
        // "/x/received_resources/".
        if (!isInsideFolder(dir, dest)) {
            return false;
        }
        // A file already received under this name is not overwritten.
        if (!dest.exists()) {
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                if (in == null) return false;
                OutputStream out = new FileOutputStream(dest);
                copy(in, out);
            } catch (Exception e) {
                Log.e("ReminderReceiver", "Could not retrieve file "+fileName);
                // A partial copy is removed, so the sender's copy is kept.
                //noinspection ResultOfMethodCallIgnored
                dest.delete();
            }
        }
        return dest.exists();
    }

    private static boolean isInsideFolder(File dir, File file)
    {
        try {
            // The trailing separator stops a sibling folder such as "received_resources2" from
            // passing the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static File copyFile(Context context, String sourceString, File dest)
    {
        // Used only in the log message; it keeps the leading slash.
        String fileName = sourceString.substring(sourceString.lastIndexOf("/"));

        try {
            InputStream in;
            try {
                in = new FileInputStream(sourceString);
            } catch (FileNotFoundException e) {
                // A missing file under "assets/" is opened from the app's assets with the
                // 7-character prefix removed, so "assets/img/a.png" becomes "img/a.png".
                if (sourceString.startsWith("assets/")) {
                    in = context.getAssets().open(sourceString.substring(7));
                }
                else {
                    throw e;
                }
            }
            try (InputStream input = in) {
                copy(input, new FileOutputStream(dest));
            }
            // Returns dest on success and null on any failure.
            return dest;
        } catch (Exception e) {
            Log.i("FileUtility", "Could not move file : " + fileName);
            e.printStackTrace();
            // A partial copy is removed, so it is not exposed later as a whole file.
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
            return null;
        }
    }

    /**
     * Copies in 1024-byte chunks until end of stream, then closes both streams, also on failure.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
        }
    }

}
