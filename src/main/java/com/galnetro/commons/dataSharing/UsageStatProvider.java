/*
 * Serves the usage session JSON files in Library/dataPoint/usage/ under the save path to other
 * packages as a cursor, and deletes them after upload. query reads files in sorted name order up
 * to the URI's limit and records each returned path in a shared set; delete walks the same order
 * and removes only paths found there, so a file is deleted only after a query on this provider
 * instance returned it.
 */
package com.galnetro.commons.dataSharing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.FileUtility;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStatProvider extends GalnetroProvider {

    private static final String TAG = "UsageStatProvider";

    /**
     * The values array in query() must follow this order; the client reads columns by name.
     */
    static final String[] COLUMNS =
            new String[]{
                "unix_time",
                "duration",
                "app_package",
                "app_name",
                "is_carer",
                "resident_id"
        };

    // Files that query() returned and delete() has not removed yet
    private final Set<String> returnedFiles = Collections.synchronizedSet(new HashSet<>());

    public UsageStatProvider() {}

    @Override
    protected String getProviderPath() { return Objects.requireNonNull(getContext()).getPackageName() + ".commons.session_stat"; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));
        Log.i(TAG, "Query called on " + uri.toString());

        safetyChecks(uri);
        int limit = getLimit(uri);

        String folder = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";
        String[] stat_files = new File(folder).list();
        if (stat_files == null || stat_files.length == 0) {
            // No files give null, not an empty cursor; the client treats both as no sessions.
            return null;
        }
        Arrays.sort(stat_files);

        MatrixCursor result = new MatrixCursor(COLUMNS);
        for (String stat_file : stat_files) {
            File this_file = new File(folder + stat_file);
            // Non-JSON files and files whose lock fails are skipped and left on disk.
            if (!isJsonFile(this_file) || !FileUtility.lockFile(folder + stat_file)) continue;
            String json_string = FileUtility.getLockedFileContents(folder + stat_file);
            FileUtility.unlockFile(folder + stat_file);
            if (json_string != null && json_string.length() > 0) {
                try {
                    JSONObject json_obj = new JSONObject(json_string);
                    // Every key but resident_id is required; a missing one throws JSONException
                    // and the file is deleted below. A missing resident_id becomes -2, which the
                    // client drops.
                    Object[] values = new Object[]{
                            json_obj.get("unix_time"),
                            json_obj.get("duration"),
                            json_obj.get("app_package"),
                            json_obj.get("app_name"),
                            json_obj.get("is_carer"),
                            json_obj.has("resident_id") ? json_obj.get("resident_id") : -2
                    };
                    result.addRow(values);
                    returnedFiles.add(folder + stat_file);
                    // Example: limit 2 with a.json, b.json and c.json returns rows for a and b and
                    // leaves c for a later query.
                    if (result.getCount() >= limit) {
                        return result;
                    }
                } catch (JSONException e) {
                    // Unparsable or incomplete sessions are deleted without being returned.
                    FileUtility.deleteFile(folder + stat_file);
                }
            } else {
                FileUtility.deleteFile(folder + stat_file);
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        safetyChecks(uri);
        int limit = getLimit(uri);

        String folder = GalnetroActivity.getSavePath(true) + "Library/dataPoint/usage/";
        String[] stat_files = new File(folder).list();
        if (stat_files == null || stat_files.length == 0) {
            return 0;
        }
        Arrays.sort(stat_files);
        int deleted = 0;
        int returned = 0;
        // Removes the first limit files that query() returned, in the same order it read them.
        for (int i = 0; returned < limit && i < stat_files.length; i++) {
            if (!returnedFiles.remove(folder + stat_files[i])) continue;
            returned++;
            // A failed delete still counts toward the limit and its entry is already removed, so
            // the result falls short of the count the client asked for.
            if (new File(folder + stat_files[i]).delete()) {
                deleted++;
            } else {
                Log.e(TAG, "Count not delete UsageStat file " + folder + stat_files[i]);
            }
        }
        return deleted;
    }
}
