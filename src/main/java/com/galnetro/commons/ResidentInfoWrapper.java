/*
 * Stores the selected resident id as a "ResidentId" entry in SelectedResident.json, written to
 * internal storage, public storage or both, depending on DeviceUtility's storage flags and the
 * isAutitablock check. A missing, empty, unlockable or malformed file yields -1. setResidentID
 * saves the id and pushes it through GenericDataClient, while updateResidentID only saves it. The
 * overloads without a Context use the main activity, and do nothing or return -1 when there is
 * none.
 */
package com.galnetro.commons;

import android.content.Context;
import android.util.Log;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ResidentInfoWrapper {
    private static final String TAG = "ResidentInfoWrapper";
    private static final String FILENAME = "SelectedResident.json";
    private static final String RESIDENT_ID = "ResidentId";

    /**
     * Returns -1 when no main activity exists, the same value used for "not found".
     */
    public static int getResidentID()
    {
        if(NativeUtility.getMainActivity() != null)
            return load(NativeUtility.getMainActivity());
        else
            return -1;
    }

    public static void setResidentID(int residentID)
    {
        if(NativeUtility.getMainActivity() != null)
            setResidentID(NativeUtility.getMainActivity(), residentID);
    }

    public static int getResidentID(Context context)
    {
        return load(context);
    }

    public static void setResidentID(Context context, int residentID)
    {
        save(context, residentID);
        GenericDataClient.pushResidentId(context, residentID);
    }

    /**
     * Unlike setResidentID, nothing is pushed, so a value received from elsewhere is not sent back
     * out.
     */
    public static void updateResidentID(Context context, int residentID)
    {
        save(context, residentID);
    }

    private static String getSavePath(boolean internal)
    {
        return GalnetroActivity.getSavePath(internal) + FILENAME;
    }

    /**
     * The three checks run in order, and each one that applies overwrites the result, even with
     * -1. With public storage available but not preferred, the public read is replaced by the
     * internal one. With public preferred on an autitablock device, internal is read and then
     * public wins.
     */
    private static int load(Context context)
    {
        int residentID = -1;

        if(DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage()) // public storage available but not preferred
            residentID = loadFromFile(false);

        if(DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage()) // not public or autitablock
            residentID = loadFromFile(true);

        if(DeviceUtility.shouldUsePublicStorage()) // public storage preferred
            residentID = loadFromFile(false);

        return residentID;
    }

    private static int loadFromFile(boolean internal)
    {
        int residentID = -1;
        String path = getSavePath(internal);

        if(!FileUtility.lockFile(path)) return -1;

            String jsonDataStr = FileUtility.getLockedFileContents(path);
            if(jsonDataStr == null || jsonDataStr.isEmpty()) {
                FileUtility.unlockFile(path);
                return -1;
            }

            try {
                JSONObject jsonObj = new JSONObject(jsonDataStr);

                // Only an Integer value is accepted; any other type under the key is treated as
                // absent and gives -1.
                if(jsonObj.has(RESIDENT_ID) && jsonObj.get(RESIDENT_ID) instanceof Integer)
                    residentID = jsonObj.getInt(RESIDENT_ID);

            } catch (JSONException e) {
                Log.e(TAG, "load failed (JSON Exception)");
                e.printStackTrace();
            }

        FileUtility.unlockFile(path);
        return residentID;
    }

    /**
     * On other devices one copy is written, to the preferred location. On an autitablock device
     * the id goes to public storage when it is available and always to internal storage, covering
     * whichever location load reads last.
     */
    private static void save(Context context, int residentID)
    {
        if(!DeviceUtility.isAutitablock(context)) {
            saveToFile(!DeviceUtility.shouldUsePublicStorage(), residentID);
            return;
        }

        if(DeviceUtility.canUsePublicStorage())
            saveToFile(false, residentID);

        saveToFile(true, residentID);
    }

    private static void saveToFile(boolean internal, int residentID)
    {
        String path = getSavePath(internal);
        // When the lock fails the id is silently not written.
        if(!FileUtility.lockFile(path)) return;

            JSONObject jsonData = new JSONObject();

            try {
                jsonData.put(RESIDENT_ID, residentID);
            } catch (Exception e) {
                Log.e(TAG, "save failed (JSON Exception)");
                e.printStackTrace();
                FileUtility.unlockFile(path);
                return;
            }

            FileUtility.writeLockedFile(path, jsonData.toString());

        FileUtility.unlockFile(path);
    }
}
