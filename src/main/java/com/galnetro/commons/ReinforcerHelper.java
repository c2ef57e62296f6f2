/*
 * Keeps a sync flag, a JSON data string and a last-change timestamp in static fields, mirrored to
 * Reinforcer.json in the internal save folder. Every getter reloads from the file first, so values
 * another writer left in the file replace the in-memory ones. setData records a local change
 * stamped with the current time, pushes it through GenericDataClient when an activity exists, then
 * saves. update applies a change received from elsewhere only if it is not older than the stored
 * one. Each file access is wrapped in a FileUtility lock and unlock pair.
 */
package com.galnetro.commons;

import android.content.Context;
import android.util.Log;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ReinforcerHelper {
    private static final String TAG = "ReinforcerHelper";
    private static final String FILENAME = "Reinforcer.json";
    private static final String TIMESTAMP = "timestamp";
    private static final String DATA = "data";
    private static final String SYNC = "sync";
    /**
     * Stays 0 when no file has been loaded, so on first use any incoming update with a
     * non-negative timestamp is accepted.
     */
    private static long timestamp;
    private static boolean shouldSync;
    /**
     * getData returns this "{}" when the file is missing or has no string under the data key.
     */
    private static String jsonData = "{}";

    public static boolean shouldSync()
    {
        loadInternal();
        return shouldSync;
    }

    public static long getTimestamp()
    {
        loadInternal();
        return timestamp;
    }

    public static String getData()
    {
        loadInternal();
        return jsonData;
    }

    public static void setData(boolean _shouldSync, String _jsonData)
    {
        jsonData = _jsonData;
        shouldSync = _shouldSync;
        timestamp = DeviceUtility.getTimestampNow();

        // With no main activity the change is only saved locally and is not pushed.
        if(NativeUtility.getMainActivity() != null)
            GenericDataClient.pushReinforcer(NativeUtility.getMainActivity(), jsonData, shouldSync, timestamp);

        save();
    }

    public static void update(Context context, boolean _shouldSync, String _jsonData, long _timestamp)
    {
        loadInternal();
        // Ties are accepted. With a stored 1000, an incoming 1000 overwrites and saves, while 999
        // is ignored and nothing is written.
        if(_timestamp >= timestamp) {
            shouldSync = _shouldSync;
            jsonData = _jsonData;
            timestamp = _timestamp;

            save();
        }
    }

    private static String getSavePath()
    {
        return GalnetroActivity.getSavePath(true) + FILENAME;
    }

    private static void loadInternal()
    {
        // If the lock fails, the getters return the in-memory values unchanged.
        if(!FileUtility.lockFile(getSavePath())) return;

            String jsonDataStr = FileUtility.getLockedFileContents(getSavePath());
            if(jsonDataStr == null || jsonDataStr.isEmpty()) {
                FileUtility.unlockFile(getSavePath());
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonDataStr);

                // Each key is read only when it is present with the expected type, so missing or
                // mistyped keys keep their current in-memory values.
                if(jsonObj.has(SYNC) && jsonObj.get(SYNC) instanceof Boolean)
                    shouldSync = jsonObj.getBoolean(SYNC);

                // the timestamp is saved as a string
                if(jsonObj.has(TIMESTAMP) && jsonObj.get(TIMESTAMP) instanceof String)
                    timestamp = jsonObj.getLong(TIMESTAMP);

                if(jsonObj.has(DATA) && jsonObj.get(DATA) instanceof String)
                    jsonData = jsonObj.getString(DATA);

            } catch (JSONException e) {
                Log.e(TAG, "load failed (JSON Exception)");
                e.printStackTrace();
            }

        FileUtility.unlockFile(getSavePath());
    }

    private static void save()
    {
        if(!FileUtility.lockFile(getSavePath())) return;
            JSONObject jsonData = new JSONObject();

            try {
                jsonData.put(SYNC, shouldSync);
                // Stored as a string because loadInternal only accepts a string here; a plain
                // number would be ignored on load.
                jsonData.put(TIMESTAMP, Long.toString(timestamp));
                jsonData.put(DATA, ReinforcerHelper.jsonData);
            } catch (Exception e) {
                Log.e(TAG, "save failed (JSON Exception)");
                e.printStackTrace();
                // Unlocks before the early return so the file does not stay locked.
                FileUtility.unlockFile(getSavePath());
                return;
            }

            FileUtility.writeLockedFile(getSavePath(), jsonData.toString());

        FileUtility.unlockFile(getSavePath());
    }
}
