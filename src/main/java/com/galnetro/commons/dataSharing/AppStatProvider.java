/*
 * Serves stored exercise results from the exercise folder to AppStatClient as a read-once queue.
 * query() turns up to the URI limit of JSON files, taken in sorted name order, into cursor rows,
 * and delete() then removes those same files. The two share returnedFiles, so delete() removes
 * only files that an earlier query() on this instance returned, and calling it first returns 0.
 * Empty or malformed files are deleted during the scan.
 */
package com.galnetro.commons.dataSharing;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class AppStatProvider extends GalnetroProvider
{
    private static final String TAG = "AppStatProvider";

    /**
     * query() ignores the projection and always fills these eight columns in this order, so a new
     * column needs a value at the same position in addRow.
     */
    static final String[] COLUMNS = { "unix_time", "duration", "app_package", "is_carer", "success_rate", "level", "exercise_id", "resident_id" };

    // Files that query() returned and delete() has not removed yet
    private final Set<String> returnedFiles = Collections.synchronizedSet(new HashSet<>());

    @Override
    protected String getProviderPath()
    {
        return Objects.requireNonNull(getContext()).getPackageName() + ".commons.app_stat";
    }

    @Nullable
    @Override
    @SuppressWarnings("ConstantConditions")
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        Log.i(TAG, "Query called on " + uri.toString());

        safetyChecks(uri);

        // For example, ?limit=10 gives at most 10 rows, while a missing limit or 0 falls back to
        // 20.
        int queryLimit = getLimit(uri);

        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] directoryContents = new File(path).list();

        // No folder or no files gives a null cursor, which AppStatClient treats as nothing to
        // upload.
        if (directoryContents == null || directoryContents.length == 0)
            return null;

        // delete() sorts the same way, so both methods walk the files in the same order.
        Arrays.sort(directoryContents);

        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        for (String fileName : directoryContents)
        {
            if (!isJsonFile(new File(path + fileName)))
                continue;

            if (!FileUtility.lockFile(path + fileName))
                continue;

            String fileContent = FileUtility.getLockedFileContents(path + fileName);

            FileUtility.unlockFile(path + fileName);

            // An empty or unreadable file can never yield a row, so it is removed instead of being
            // read again on each query.
            if (fileContent == null || fileContent.length() <= 0)
            {
                FileUtility.deleteFile(path + fileName);
                continue;
            }

            try
            {
                // If any key other than resident_id is missing, get() throws JSONException and the
                // catch below deletes the file.
                JSONObject json = new JSONObject(fileContent);

                // -2 marks an entry without resident id
                cursor.addRow(new Object[] {
                        json.get("unix_time"),
                        json.get("duration"),
                        json.get("app_package"),
                        json.get("is_carer"),
                        json.get("success_rate"),
                        json.get("level"),
                        json.get("exercise_id"),
                        json.has("resident_id") ? json.get("resident_id") : -2
                });
                returnedFiles.add(path + fileName);

                // With limit 20 and 30 valid files, the first 20 sorted names are returned and the
                // rest wait for a later query.
                if (cursor.getCount() >= queryLimit)
                    break;
            }
            catch (JSONException e)
            {
                FileUtility.deleteFile(path + fileName);
            }
        }

        return cursor;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        safetyChecks(uri);

        int queryLimit = getLimit(uri);

        String path = GalnetroActivity.getSavePath(true) + "Library/dataPoint/exercise/";
        String[] directoryContents = new File(path).list();

        if (directoryContents == null || directoryContents.length == 0)
            return 0;

        Arrays.sort(directoryContents);

        int filesDeleted = 0;
        int filesReturned = 0;
        // A file found in returnedFiles is dropped from the set and counts toward the limit even
        // when File.delete() fails.
        for (int i = 0; filesReturned < queryLimit && i < directoryContents.length; i++)
        {
            // Only the files that query() returned count and are deleted, in the same order
            if (!returnedFiles.remove(path + directoryContents[i]))
                continue;
            filesReturned++;
            if (new File(path + directoryContents[i]).delete())
                filesDeleted++;
            else
                Log.e(TAG, "Count not delete AppStat file " + path + directoryContents[i]);
        }

        // Only successful deletions count, so the result can fall below the limit, which
        // AppStatClient checks in debug builds.
        return filesDeleted;
    }
}
