package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.NativeUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provide functions to upload App performances. Code in charge of the upload will need to stick to the following:
 *  - call {@link AppStatClient#getJSONToUpload(Context, String, int)} to get the entries to upload
 *  - on successful upload, call {@link AppStatClient#onJSONUploaded(Context, String, int)}
 *                           or {@link AppStatClient#onJSONUploaded(String, int)}
 *  - if upload doesn't succeed, do nothing
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored", "WeakerAccess"})
public class AppStatClient
{
    private static final String TAG = "AppStatClient";

    /**
     * Creates JSON to post to DB.
     * Call onJSONUploaded afterwards.
     *
     * @param context                       Context.
     * @param packageName                   Package name.
     * @param maxEntries                    Maximum number of entries.
     *
     * @return                              Entries to push, ordered by file name.
     */
    @NonNull
    public static JSONArray getJSONToUpload(@NonNull Context context, @NonNull String packageName, int maxEntries)
    {
        JSONArray entries = new JSONArray();

        try
        {
            Uri uri = Uri.parse("content://" + packageName + ".commons.app_stat/?limit=" + maxEntries);

            try (Cursor cursor = context.getContentResolver().query(uri, AppStatProvider.COLUMNS, null, null, null))
            {
                if (cursor == null || !cursor.moveToFirst())
                    return entries;

                do
                {
                    JSONObject entry = new JSONObject();

                    entry.put("unix_time", cursor.getString(cursor.getColumnIndex("unix_time")));
                    entry.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
                    entry.put("app_package", cursor.getString(cursor.getColumnIndex("app_package")));
                    entry.put("is_carer", cursor.getString(cursor.getColumnIndex("is_carer")).equals("true"));
                    entry.put("success_rate", cursor.getFloat(cursor.getColumnIndex("success_rate")));
                    entry.put("level", cursor.getLong(cursor.getColumnIndex("level")));
                    entry.put("exercise_id", cursor.getString(cursor.getColumnIndex("exercise_id")));
                    if (cursor.getColumnIndex("resident_id") != -1) {
                        int residentId = cursor.getInt(cursor.getColumnIndex("resident_id"));
                        // -2 means the entry has no resident id
                        if (residentId != -2) {
                            entry.put("resident_id", residentId);
                        }
                    }

                    entries.put(entry);
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error during AppStatClient.getJSONToUpload: " + e.toString());
        }

        return entries;
    }

    /**
     * Get JSON String to upload.
     *
     * @param packageName                   Package name.
     * @param maxEntries                    Maximum number of entries.
     *
     * @return                              JSON string containing AppStat files to upload.
     */
    @NonNull
    public static String getJSONStringToUpload(@NonNull String packageName, int maxEntries)
    {
        return getJSONToUpload(NativeUtility.getMainActivity(), packageName, maxEntries).toString();
    }

    /**
     * Delete the first maxEntries AppStat JSON files from device after they've been uploaded.
     *
     * @param context                       Context.
     * @param packageName                   Package name.
     * @param maxEntries                    Maximum number of messages uploaded
     */
    public static void onJSONUploaded(@NonNull Context context, @NonNull String packageName, int maxEntries)
    {
        try
        {
            Uri uri = Uri.parse("content://" + packageName + ".commons.app_stat/?limit=" + maxEntries);

            int result = context.getContentResolver().delete(uri, null, null);

            if (GalnetroActivity.isDebug(context) && result != maxEntries)
                throw new AssertionError("Wrong number of deleted files during AppStats delete");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error during AppStatClient.onJSONUploaded: " + e.toString());
        }
    }

    /**
     * Delete the first maxEntries AppStat JSON files from device after they've been uploaded.
     *
     * @param packageName                   Package name.
     * @param maxEntries                    Maximum number of messages uploaded
     */
    public static void onJSONUploaded(@NonNull String packageName, int maxEntries)
    {
        onJSONUploaded(NativeUtility.getMainActivity(), packageName, maxEntries);
    }
}
