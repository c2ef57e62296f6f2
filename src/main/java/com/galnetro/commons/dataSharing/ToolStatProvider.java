/*
 * Serves stat JSON files kept under the app's save path to other packages as a cursor, and deletes
 * them after upload. Stats sit in Library/dataPoint/, then a type folder, an endpoint folder and a
 * sub folder, where the URI's type picks both folders. query walks endpoints and files in sorted
 * order, fills in server IDs for endpoints this package owns, and records each returned path in a
 * shared set; delete walks the same order and removes only paths found there, so it deletes only
 * what a query on the same instance returned. Stats still waiting for server IDs are neither
 * returned nor deleted.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolStatProvider extends GalnetroProvider {

    private static final String TAG = "ToolStatProvider";

    public static final String TOOL_TYPE = "tool";

    public static final String CONTENT_ADD_TYPE = "content_add";
    public static final String CONTENT_DELETE_TYPE = "content_delete";

    /**
     * Example: type content_add with endpoint quiz_stat resolves in query() to
     * Library/dataPoint/ContentForStats/quiz_stat/ToAdd/, and type tool to
     * Library/dataPoint/tool/quiz_stat/.
     */
    protected String getFolderPath(String type) {
        if (type.equals(CONTENT_ADD_TYPE) ||
                type.equals(CONTENT_DELETE_TYPE)) {
            return "ContentForStats/";
        }
        return "tool/";
    }

    /**
     * Tool stats have no sub folder, so their files sit directly in the endpoint folder.
     */
    protected String getSubFolderPath(String type) {
        if (type.equals(CONTENT_ADD_TYPE)) {
            return "ToAdd/";
        } else if (type.equals(CONTENT_DELETE_TYPE)) {
            return "ToDelete/";
        }
        return "";
    }

    /**
     * The clients read columns by name, so this order only has to match the rows query() adds:
     * json first, endpoint second.
     */
    static final String[] COLUMNS =
            new String[]{
                    "json",
                    "endpoint"
            };

    // Stats that query() returned and delete() has not removed yet
    private final Set<String> returnedFiles = Collections.synchronizedSet(new HashSet<>());

    public ToolStatProvider() {}

    @Override
    protected String getProviderPath() { return Objects.requireNonNull(getContext()).getPackageName() + ".commons.tool_stat"; }

    /**
     * No type parameter means tool; an unknown type throws in debug builds and otherwise falls
     * back to tool, so only the three known types ever pick a folder.
     */
    protected String getUriType(Uri uri)
    {
        String type = TOOL_TYPE;
        Map<String, String> params = splitQuery(uri);
        if (params.containsKey("type") && params.get("type") != null) {
            type = params.get("type");
        }

        if (!type.equals(TOOL_TYPE) &&
                !type.equals(CONTENT_ADD_TYPE) &&
                !type.equals(CONTENT_DELETE_TYPE)) {
            if (GalnetroActivity.isDebug()) {
                throw new AssertionError("Unrecognized type sent to ToolStatProvider");
            }
            return TOOL_TYPE;
        }
        return type;
    }

    /**
     * Reads one top-level entry of a server ID file; nested objects are not searched. Both values
     * may be Integer or Long, but they are stored through getInt as ints.
     */
    void findServerIDs(JSONObject json, HashMap<Integer, Integer> server_ids) throws JSONException {
        if (json.has("id") && (json.get("id") instanceof Integer || json.get("id") instanceof Long))
        {
            // Maps the device content ID of a resource to its server-side ID
            if (json.has("device_content_id") && (json.get("device_content_id") instanceof Integer || json.get("device_content_id") instanceof Long))
            {
                server_ids.put(json.getInt("device_content_id"), json.getInt("id"));
            }
        }
    }

    // Delay in seconds after which a stat is uploaded even without its server IDs
    private static int UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() {
        if (GalnetroActivity.isDebug()) {
            return 60 * 60; // 1 hour
        } else {
            return 60 * 60 * 24 * 30; // 30 days
        }
    }

    /**
     * Fills the server "id" of the stat's package and group objects in place from their
     * device_content_id and returns whether the stat may be uploaded now. Only an Integer
     * device_content_id on an object without an id is looked up. A missing mapping returns false
     * while the stat is younger than the delay or has no integer created time, and true once it is
     * older; that true returns at once, leaving any later object unfilled.
     */
    boolean fillStatServerIds(JSONObject json, HashMap<Integer, Integer> package_server_ids, HashMap<Integer, Integer> group_server_ids) throws JSONException {
        if (json.has("package") && json.get("package") instanceof JSONObject)
        {
            JSONObject package_object = json.getJSONObject("package");
            if (package_object.has("device_content_id") && package_object.get("device_content_id") instanceof Integer && !package_object.has("id"))
            {
                Integer device_content_id = package_object.getInt("device_content_id");
                if (!package_server_ids.containsKey(device_content_id))
                {
                    // Example: a release build with created 1,000,000 holds the stat until the
                    // clock passes 1,000,000 + 2,592,000 = 3,592,000 seconds.
                    if (json.has("created") && json.get("created") instanceof Integer)
                    {
                        // Recent stat: wait for the server ID, old stat: upload it as is
                        return json.getInt("created") + UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() < (System.currentTimeMillis() / 1000);
                    }
                    return false;
                }
                // The id goes into the parsed object only; query() sends the filled text in the
                // cursor and never rewrites the file, so the fill is redone on each query.
                package_object.put("id", package_server_ids.get(device_content_id));
            }
        }

        if (json.has("group") && json.get("group") instanceof JSONObject)
        {
            JSONObject group_object = json.getJSONObject("group");
            if (group_object.has("device_content_id") && group_object.get("device_content_id") instanceof Integer && !group_object.has("id"))
            {
                Integer device_content_id = group_object.getInt("device_content_id");
                if (!group_server_ids.containsKey(device_content_id))
                {
                    if (json.has("created") && json.get("created") instanceof Integer)
                    {
                        // Recent stat: wait for the server ID, old stat: upload it as is
                        return json.getInt("created") + UPLOAD_STAT_WITHOUT_SERVER_ID_DELAY() < (System.currentTimeMillis() / 1000);
                    }
                    return false;
                }
                group_object.put("id", group_server_ids.get(device_content_id));
            }

            // Arrays inside the group may hold objects with their own package or group; these are
            // filled recursively, but their results are ignored, so only the top-level package and
            // group can hold a stat back.
            Iterator<String> group_keys = group_object.keys();
            while( group_keys.hasNext() ) {
                Object json_value = group_object.get(group_keys.next());
                if (json_value instanceof JSONArray) {
                    JSONArray json_array = (JSONArray) json_value;
                    for (int i = 0; i < json_array.length(); i++) {
                        if (json_array.get(i) instanceof JSONObject) {
                            fillStatServerIds(json_array.getJSONObject(i), package_server_ids, group_server_ids);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds a device_content_id to server id map from a JSON array file at Library/, this
     * package's name, then json_file, under the save path. The file is read under its lock; a
     * failed lock or empty contents give an empty map, and a parse error keeps the entries found
     * before it.
     */
    HashMap<Integer, Integer> collectServerIDs(String json_file) {
        HashMap<Integer, Integer> server_ids = new HashMap<>();
        String library_file = "Library/" + Objects.requireNonNull(getContext()).getPackageName() + "/" + json_file;
        if (!FileUtility.lockFile(GalnetroActivity.getSavePath(true) + library_file)) {
            return server_ids;
        }
        String server_ids_string = FileUtility.getLockedFileContents(GalnetroActivity.getSavePath(true) + library_file);
        FileUtility.unlockFile(GalnetroActivity.getSavePath(true) + library_file);
        if (server_ids_string != null && !server_ids_string.isEmpty()) {
            try {
                JSONArray json_packages = new JSONArray(server_ids_string);
                for (int i = 0; i < json_packages.length(); i++) {
                    if (json_packages.get(i) instanceof JSONObject) {
                        findServerIDs(json_packages.getJSONObject(i), server_ids);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return server_ids;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        Log.i(TAG, "Query called on " + uri.toString() + ", package is: " + Objects.requireNonNull(getContext()).getPackageName());

        safetyChecks(uri);
        int limit = getLimit(uri);

        String type = getUriType(uri);
        String folder = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(type);
        String[] stat_folders = new File(folder).list();
        // Returns null rather than an empty cursor when the type folder is empty or missing; the
        // clients treat both alike.
        if (stat_folders == null || stat_folders.length == 0) {
            return null;
        }
        // File.list() gives no set order, so sorting fixes the walk order that delete() repeats.
        Arrays.sort(stat_folders);

        MatrixCursor result = new MatrixCursor(COLUMNS);
        // Server IDs are only filled in for these endpoints, when queried from the owning package
        HashMap<String, String> stat_packages = new HashMap<String, String>() {
            {
                put("sequence_stat", "com.galnetro.sequences");
                put("quiz_stat", "com.galnetro.socialhandy");
            }
        };
        HashMap<String, String> stat_groups = new HashMap<String, String>() {
            {
                put("quiz_stat", "com.galnetro.socialhandy");
            }
        };

        for (String endpoint : stat_folders) {
            // The maps are rebuilt for each endpoint, so each owned endpoint rereads its server ID
            // file.
            HashMap<Integer, Integer> package_server_ids = new HashMap<>();
            if (stat_packages.containsKey(endpoint) &&
                    Objects.requireNonNull(stat_packages.get(endpoint)).equals(Objects.requireNonNull(getContext()).getPackageName())) {
                // Example: queried in com.galnetro.socialhandy, quiz_stat gets both package and
                // group IDs, while sequence_stat gets none and its stats pass through unchanged.
                package_server_ids = collectServerIDs("syncrow-packages.json");
            }

            HashMap<Integer, Integer> group_server_ids = new HashMap<>();
            if (stat_groups.containsKey(endpoint) &&
                    Objects.requireNonNull(stat_groups.get(endpoint)).equals(Objects.requireNonNull(getContext()).getPackageName())) {
                group_server_ids = collectServerIDs("syncrow-groups.json");
            }

            String subfolder = folder + endpoint + "/" + getSubFolderPath(type);
            String[] stats_files = new File(subfolder).list();
            if (stats_files == null || stats_files.length <= 0) continue;
            Arrays.sort(stats_files);
            for (String stat_file : stats_files) {
                File this_file = new File(subfolder + stat_file);
                // Non-JSON files and files whose lock fails are skipped but left in place, so a
                // later query can still return them.
                if (!isJsonFile(this_file) || !FileUtility.lockFile(subfolder + stat_file)) continue;
                String json_string = FileUtility.getLockedFileContents(subfolder + stat_file);
                FileUtility.unlockFile(subfolder + stat_file);
                if (json_string != null && json_string.length() > 0) {
                    boolean all_server_ids_filled = true;
                    // With both maps empty the text is sent unparsed and unchanged.
                    if (!package_server_ids.isEmpty() || !group_server_ids.isEmpty()) {
                        try {
                            JSONObject json_obj = new JSONObject(json_string);
                            all_server_ids_filled = fillStatServerIds(json_obj, package_server_ids, group_server_ids);
                            if (all_server_ids_filled) {
                                json_string = json_obj.toString();
                            }
                        } catch (JSONException e) {
                            // A stat that is not valid JSON is deleted and never returned.
                            e.printStackTrace();
                            FileUtility.deleteFile(subfolder + stat_file);
                            all_server_ids_filled = false;
                        }
                    }
                    // A stat held back for its server IDs is not added to returnedFiles, so
                    // delete() skips it and it stays for a later query.
                    if (all_server_ids_filled) {
                        result.addRow(new Object[]{json_string, endpoint});
                        returnedFiles.add(subfolder + stat_file);
                        // The limit counts rows over all endpoints, as in delete().
                        if (result.getCount() >= limit) {
                            // Example: limit 3 with two quiz_stat files and five sequence_stat
                            // files returns both quiz_stat rows and then the first sequence_stat
                            // row, since endpoints are walked in sorted order.
                            return result;
                        }
                    }
                } else {
                    // Files read as null or empty are deleted.
                    FileUtility.deleteFile(subfolder + stat_file);
                }
            }
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        FileUtility.setLocalPath(Objects.requireNonNull(getContext()));

        safetyChecks(uri);
        int limit = getLimit(uri);

        // The limit counts the stats that query() returned, over all endpoints, and only those are
        // deleted: stats skipped or held back for their server IDs stay.

        String type = getUriType(uri);
        // Must build the same paths as query(), since returnedFiles holds full paths and any other
        // path deletes nothing.
        String folder = GalnetroActivity.getSavePath(true) + "Library/dataPoint/" + getFolderPath(type);
        String[] stat_folders = new File(folder).list();
        if (stat_folders == null || stat_folders.length == 0) {
            return 0;
        }
        Arrays.sort(stat_folders);
        int deleted = 0;
        int returned = 0;

        for (String endpoint : stat_folders) {
            String subfolder = folder + endpoint + "/" + getSubFolderPath(type);
            String[] stats_files = new File(subfolder).list();
            if (stats_files == null || stats_files.length <= 0) continue;
            Arrays.sort(stats_files);
            // Returned files past the limit keep their entries and can be deleted by a later call.
            for (int i = 0; returned < limit && i < stats_files.length; i++) {
                // remove both tests and consumes the entry, so a repeated delete does not count
                // the same path twice.
                if (!returnedFiles.remove(subfolder + stats_files[i])) continue;
                returned++;
                // A failed delete still counts toward the limit and its entry is already gone, so
                // the file is only returned again by a new query and the result falls below the
                // count asked for.
                if (new File(subfolder + stats_files[i]).delete()) {
                    deleted++;
                } else {
                    Log.e(TAG, "Count not delete ToolStat file " + subfolder + stats_files[i]);
                }
            }
        }
        // Counts only files actually removed, which the clients compare with the count they sent.
        return deleted;
    }
}
