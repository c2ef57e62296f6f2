/*
 * Pulls tool and content stats out of a package's ToolStatProvider over a content URI and clears
 * them after upload. getJSONToUpload queries the provider with a limit and a type and groups each
 * returned JSON string under its endpoint. getJSONStringToUpload turns that grouping into one JSON
 * object, using the main activity as context. After the upload, onJSONUploaded must be called with
 * the same package and type, because the provider deletes only stats that an earlier query on it
 * returned.
 */
package com.galnetro.commons.dataSharing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.fennex.modules.NativeUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Method to ease the usage of ToolStatProvider
 */
public abstract class ToolStatClient {
    private static final String TAG = "ToolStatClient";

    // Reads up to upload_limit stats from the provider, grouped by endpoint
    public static HashMap<String, ArrayList<String>> getJSONToUpload(Context context, String package_name, int upload_limit, String type) {
        HashMap<String, ArrayList<String>> result = new HashMap<>();
        try {
            Uri external_uri = Uri.parse("content://" + package_name + ".commons.tool_stat/?limit=" + upload_limit
                    + "&type=" + type);
            // ToolStatProvider.query returns null when the type folder has no entries, so a null
            // cursor, like an empty one, leaves the map empty.
            try (Cursor cursor = context.getContentResolver().query(external_uri, ToolStatProvider.COLUMNS, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // AssertionError is an Error, so in debug builds it escapes the catch below
                    // and reaches the caller.
                    if (GalnetroActivity.isDebug(context) && cursor.getColumnCount() != ToolStatProvider.COLUMNS.length) {
                        Log.e(TAG, "Assertion error: Wrong number of columns during ToolStat query");
                        throw new AssertionError("Wrong number of columns during ToolStat query");
                    }
                    do {
                        String endpoint = cursor.getString(cursor.getColumnIndex("endpoint"));
                        String json_string = cursor.getString(cursor.getColumnIndex("json"));
                        if (!result.containsKey(endpoint))
                        {
                            // Each endpoint's list keeps the cursor's order, which is the
                            // provider's sorted file order within that endpoint.
                            result.put(endpoint, new ArrayList<String>() {
                                {
                                    add(json_string);
                                }
                            });
                        } else {
                            result.get(endpoint).add(json_string);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Rows read before a failure stay in the map, so a partial map can be returned.
            Log.e(TAG, "Error during ToolStatClient.getJSONToUpload: " + e.toString());
        }
        return result;
    }

    public static String getJSONStringToUpload(String package_name, int upload_limit, String type) {
        // Example: two quiz_stat rows and one sequence_stat row give
        // {"quiz_stat":[{...},{...}],"sequence_stat":[{...}]}, and an empty map gives "{}".
        HashMap<String, ArrayList<String>> stringsByEndpoint = getJSONToUpload(NativeUtility.getMainActivity(), package_name, upload_limit, type);
        JSONObject toJSON = new JSONObject();
        try {
            for (Map.Entry<String, ArrayList<String>> stringWithEndpoint : stringsByEndpoint.entrySet()) {
                JSONArray jsons = new JSONArray();
                for (String stringJSON : stringWithEndpoint.getValue()) {
                    jsons.put(new JSONObject(stringJSON));
                }
                toJSON.put(stringWithEndpoint.getKey(), jsons);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // One stat that is not a JSON object drops the whole batch, and the string "[]" is
            // returned instead.
            return "[]";
        }
        return toJSON.toString();
    }

    /**
     * Count is sent as the provider's limit: the first count stats that its query returned, over
     * all endpoint folders, are deleted.
     */
    public static void onJSONUploaded(Context context, String package_name, int count, String type) {
        try {
            Uri external_uri = Uri.parse("content://" + package_name + ".commons.tool_stat/?limit=" + count
                    + "&type=" + type);
            int sessions_deleted = context.getContentResolver().delete(external_uri, null, null);
            // The count differs when fewer stats were returned than asked for or a file could not
            // be deleted; the AssertionError then escapes the catch, which takes only Exception.
            if (GalnetroActivity.isDebug(context) && sessions_deleted != count) {
                throw new AssertionError("Wrong number of deleted files during ToolStat delete");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during ToolStatClient.onJSONUploaded: " + e.toString());
        }
    }

    public static void onJSONUploaded(String package_name, int count, String type) {
        onJSONUploaded(NativeUtility.getMainActivity(), package_name, count, type);
    }
}
