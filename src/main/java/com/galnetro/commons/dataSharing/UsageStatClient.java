/*
 * Reads usage sessions from a package's UsageStatProvider as a JSON array for upload and
 * afterwards has the provider delete the sessions it returned. getJSONToUpload turns each cursor
 * row into one JSON object; the overloads without a Context use the main activity. onJSONUploaded
 * must follow a query on the same provider, since only returned sessions are deleted.
 */
package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.NativeUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Method to ease the usage of UsageStatProvider
 */
public class UsageStatClient {
    private static final String TAG = "UsageStatClient";

    // Reads up to upload_limit usage sessions from the provider
    public static JSONArray getJSONToUpload(Context context, String package_name, int upload_limit) {
        JSONArray result = new JSONArray();
        try {
            Uri external_uri = Uri.parse("content://" + package_name + ".commons.session_stat/?limit=" + upload_limit);
            try (Cursor cursor = context.getContentResolver().query(external_uri, UsageStatProvider.COLUMNS, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        JSONObject item = new JSONObject();
                        // unix_time is read as text and kept as a JSON string, while duration is
                        // read as a long.
                        item.put("unix_time", cursor.getString(cursor.getColumnIndex("unix_time")));
                        item.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
                        item.put("app_package", cursor.getString(cursor.getColumnIndex("app_package")));
                        item.put("app_name", cursor.getString(cursor.getColumnIndex("app_name")));
                        // The provider stores is_carer as found in the session file; a Boolean
                        // true reads back as the text "true", and any other text becomes false.
                        item.put("is_carer", cursor.getString(cursor.getColumnIndex("is_carer")).equals("true"));
                        // A cursor without a resident_id column still works; -2 is what
                        // UsageStatProvider puts in for a session with no resident_id, so such
                        // sessions get no key.
                        if (cursor.getColumnIndex("resident_id") != -1) {
                            int resident_id = cursor.getInt(cursor.getColumnIndex("resident_id"));
                            if (resident_id != -2) {
                                item.put("resident_id", resident_id);
                            }
                        }
                        result.put(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // A failing row stops the loop, and the sessions read before it are still
                // returned.
                Log.e(TAG, "Error during UsageStatClient query to a provider " + e.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during UsageStatClient.getJSONToUpload: " + e.toString());
        }
        return result;
    }

    public static String getJSONStringToUpload(String package_name, int upload_limit) {
        // Example: two sessions give a two-object array string; no sessions, or a failed query,
        // give "[]".
        return getJSONToUpload(NativeUtility.getMainActivity(), package_name, upload_limit).toString();
    }


    public static void onJSONUploaded(Context context, String package_name, int count) {
        // Deletes the first count session files that the query returned. In debug builds the
        // AssertionError escapes the catch, since it is an Error.
        try {
            Uri external_uri = Uri.parse("content://" + package_name + ".commons.session_stat/?limit=" + count);
            int sessions_deleted = context.getContentResolver().delete(external_uri, null, null);
            if (GalnetroActivity.isDebug(context) && sessions_deleted != count) {
                throw new AssertionError("Wrong number of deleted files during UsageStats delete");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during UsageStatClient.onJSONUploaded: " + e.toString());
        }
    }

    public static void onJSONUploaded(String package_name, int count) {
        onJSONUploaded(NativeUtility.getMainActivity(), package_name, count);
    }
}
