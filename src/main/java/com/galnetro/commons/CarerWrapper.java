/*
 * Stores carer-mode state and a carers JSON string in files, rereading the files on each access
 * instead of trusting memory. The state is a flag, a selected carer id, a remembered carer id and
 * a change timestamp. Public methods work through _CarerInfos, whose static fields are refilled by
 * load before every read or change. Setters then change fields, stamp the time, save, and push a
 * copy through GenericDataClient. DeviceUtility flags decide whether the local folder, the public
 * folder or both are used. Public-folder files are encrypted with StringEncryption, while local
 * ones hold plain JSON.
 */
package com.galnetro.commons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class CarerWrapper {

    private static final String TAG = "CarerWrapper";

    /**
     * Static fields act as scratch state: each load overwrites them from disk, so they are only
     * meaningful right after a load in the same call.
     */
    private static class _CarerInfos {
        private static boolean isCarer;
        private static int carerId;
        private static int rememberedCarerId;
        private static Long timestamp;

        /**
         * Gives callers their own object, so editing it changes nothing until it is passed back
         * through setCarerInfos.
         */
        private static void copyTo(CarerInfos to) {
            to.isCarer = _CarerInfos.isCarer;
            to.carerId = _CarerInfos.carerId;
            to.rememberedCarerId = _CarerInfos.rememberedCarerId;
            to.timestamp = _CarerInfos.timestamp;
        }

        private static void copyFrom(CarerInfos from) {
            _CarerInfos.isCarer = from.isCarer;
            _CarerInfos.carerId = from.carerId;
            _CarerInfos.rememberedCarerId = from.rememberedCarerId;
            _CarerInfos.timestamp = from.timestamp;
        }

        /**
         * The main file holds mode, carer id and timestamp; the remembered file holds only the
         * remembered id.
         */
        private static String getCarerModeSavePath(boolean localFolder)
        {
            return GalnetroActivity.getSavePath(localFolder) + SELECTED_SAVE_FILE;
        }
        private static String getRememberedCarerSavePath(boolean localFolder)
        {
            return GalnetroActivity.getSavePath(localFolder) + REMEMBERED_SAVE_FILE;
        }

        private static void loadFromFile(Context context, boolean isLocal) {

            // Both files are locked before either is read. If either lock fails, both are released
            // and the fields keep their previous values.
            boolean canReadSelected = FileUtility.lockFile(getCarerModeSavePath(isLocal));
            boolean canReadRemembered = FileUtility.lockFile(getRememberedCarerSavePath(isLocal));
            if (!canReadSelected || !canReadRemembered) {
                FileUtility.unlockFile(getCarerModeSavePath(isLocal));
                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                return;
            }
            String json = FileUtility.getLockedFileContents(getCarerModeSavePath(isLocal));
            // A missing or empty file changes nothing, so values from an earlier folder or the
            // defaults set in load remain.
            if (json == null || json.isEmpty()) {
                json = "";
            }
            else {
                try {
                    if (!isLocal) {
                        json = StringEncryption.decrypt(context, json);
                    }
                    JSONObject obj = new JSONObject(json);
                    // A key that is absent or has another type is skipped and keeps the previous
                    // value. For example, a numeric Timestamp is ignored because only string
                    // values are parsed.
                    if (obj.has(MODE) && obj.get(MODE) instanceof Boolean) {
                        isCarer = obj.getBoolean(MODE);
                    }
                    // The carer id is read only while isCarer is true, which can come from this
                    // file or from an earlier folder when MODE is missing here.
                    if (isCarer && obj.has(CARER_ID) && obj.get(CARER_ID) instanceof Integer) {
                        carerId = obj.getInt(CARER_ID);
                    }
                    if (obj.has(TIMESTAMP) && obj.get(TIMESTAMP) instanceof String) {
                        timestamp = Long.parseLong(obj.getString(TIMESTAMP));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "CarerInfos main load failed");
                    e.printStackTrace();
                }
            }

            json = FileUtility.getLockedFileContents(getRememberedCarerSavePath(isLocal));
            if (json == null || json.isEmpty()) {
                json = "";
            }
            else {
                try {
                    if (!isLocal) {
                        json = StringEncryption.decrypt(context, json);
                    }
                    JSONObject obj = new JSONObject(json);
                    if (obj.has(REMEMBERED_ID) && obj.get(REMEMBERED_ID) instanceof Integer) {
                        FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                        rememberedCarerId = obj.getInt(REMEMBERED_ID);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "CarerInfos remembered load failed");
                    e.printStackTrace();
                }
            }

            FileUtility.unlockFile(getCarerModeSavePath(isLocal));
            FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
        }

        /**
         * Defaults are reset first so state from an earlier call cannot leak into this one; after
         * that, each later folder overwrites the fields it supplies.
         */
        private static void load(Context context) {
            isCarer = false;
            carerId = -2;
            rememberedCarerId = -2;
            timestamp = 0L;

            // Example: with public storage usable, shouldUsePublicStorage false and isAutitablock
            // false, the public folder is read, then the local one, so local values win. With
            // shouldUsePublicStorage true and isAutitablock true, local is read, then public, so
            // public wins.
            if (DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage()) loadFromFile(context, false);
            if (DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage()) loadFromFile(context, true);
            if (DeviceUtility.shouldUsePublicStorage()) loadFromFile(context, false);
        }

        private static void saveToFile(Context context, boolean isLocal)
        {
            // Uses the same pair of locks as loadFromFile, so a read and a write cannot interleave
            // on these files.
            boolean canReadSelected = FileUtility.lockFile(getCarerModeSavePath(isLocal));
            boolean canReadRemembered = FileUtility.lockFile(getRememberedCarerSavePath(isLocal));
            if (!canReadSelected || !canReadRemembered) {
                FileUtility.unlockFile(getCarerModeSavePath(isLocal));
                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                return;
            }

            JSONObject modeObj = new JSONObject();
            try {

                modeObj.put(MODE, isCarer);
                modeObj.put(CARER_ID, carerId);
                // The timestamp is stored as a string to match the String check in loadFromFile.
                modeObj.put(TIMESTAMP, Long.toString(timestamp));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String json = modeObj.toString();
                // Only the public-folder copy is encrypted, mirroring loadFromFile.
                if (!isLocal) {
                    json = StringEncryption.encrypt(context, json);
                }
                FileUtility.writeLockedFile(getCarerModeSavePath(isLocal), json);
            }
            catch (Exception e) {
                Log.e(TAG, "CarerInfos main save failed");
                e.printStackTrace();
            }

            JSONObject rememberedObj = new JSONObject();
            try {

                rememberedObj.put(REMEMBERED_ID, rememberedCarerId);

            } catch (JSONException e) {
                e.printStackTrace();
                FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
                return;
            }
            try {
                String json = rememberedObj.toString();
                if (!isLocal) {
                    json = StringEncryption.encrypt(context, json);
                }
                FileUtility.writeLockedFile(getRememberedCarerSavePath(isLocal), json);
            }
            catch (Exception e) {
                Log.e(TAG, "CarerInfos remembered save failed");
                e.printStackTrace();
            }

            FileUtility.unlockFile(getCarerModeSavePath(isLocal));
            FileUtility.unlockFile(getRememberedCarerSavePath(isLocal));
        }

        private static void save(Context context) {
            // When isAutitablock holds, both folders are written (the public one only if it is
            // usable). Otherwise exactly one folder is written: local when shouldUsePublicStorage
            // is false, public when it is true.
            if (DeviceUtility.isAutitablock(context)) {
                if (DeviceUtility.canUsePublicStorage()) saveToFile(context, false);
                saveToFile(context, true);
            }
            else {
                saveToFile(context, !DeviceUtility.shouldUsePublicStorage());
            }
        }
    }

    /**
     * Plain value copy of the state; its defaults match the reset in _CarerInfos.load.
     */
    public static class CarerInfos {
        public boolean isCarer = false;
        public int carerId = -2;
        public int rememberedCarerId = -2;
        public Long timestamp = 0L;
    }

    public static boolean isCarerMode()
    {
        return isCarerMode(NativeUtility.getMainActivity());
    }

    /**
     * Reads the files on every call, so a change saved elsewhere is seen at once.
     */
    public static boolean isCarerMode(Context context)
    {
        _CarerInfos.load(context);
        return _CarerInfos.isCarer;
    }

    public static void setCarerMode(boolean carerMode, int carer)
    {
        setCarerMode(NativeUtility.getMainActivity(), carerMode, carer);
    }

    public static void setCarerMode(Context context, boolean carerMode, int carer)
    {
        // Loading first means the fields this call doesn't set, such as the remembered id, are
        // saved with their values from disk.
        _CarerInfos.load(context);
        _CarerInfos.isCarer = carerMode;
        _CarerInfos.carerId = carer;
        // A fresh timestamp makes this change win over older state later offered to setCarerInfos.
        _CarerInfos.timestamp = DeviceUtility.getTimestampNow();
        _CarerInfos.save(context);
        updateGenericDataClient(context);
    }

    public static CarerInfos getCarerInfos(Context context)
    {
        _CarerInfos.load(context);
        CarerInfos infos = new CarerInfos();
        _CarerInfos.copyTo(infos);
        return infos;
    }

    public static void setCarerInfos(Context context, CarerInfos infos)
    {
        _CarerInfos.load(context);
        // Only strictly newer state is applied. Example: stored 1000 and incoming 1000 means
        // nothing happens; incoming 1001 is copied, saved and pushed.
        if (_CarerInfos.timestamp >= infos.timestamp) return;
        _CarerInfos.copyFrom(infos);
        _CarerInfos.save(context);
        updateGenericDataClient(context);
    }

    public static int getSelectedCarer() {
        _CarerInfos.load(NativeUtility.getMainActivity());
        return _CarerInfos.carerId;
    }

    private static final String CARERS_SAVE_FILE = "CarersInfos.json";
    private static final String CARER_ID = "CarerID";
    private static final String MODE = "CarerMode";
    private static final String TIMESTAMP = "Timestamp";
    private static final String REMEMBERED_ID = "RememberedCarerID";
    private static final String SELECTED_SAVE_FILE = "SelectedCarer.json";
    private static final String REMEMBERED_SAVE_FILE = "RememberedCarer.json";

    public static void saveCarers(String json) {
        // Without a main activity nothing is saved.
        if (NativeUtility.getMainActivity() == null) return;
        saveCarers(NativeUtility.getMainActivity(), json);
    }

    private static void saveToFile(Context context, String json, boolean isLocal)
    {
        // If the lock cannot be taken, the save is skipped without any log.
        if (!FileUtility.lockFile(getCarersSavePath(isLocal))) return;
        try {
            String toSave = json;
            if (!isLocal) {
                toSave = StringEncryption.encrypt(context, json);
            }
            FileUtility.writeLockedFile(getCarersSavePath(isLocal), toSave);
        }
        catch (Exception e) {
            Log.e(TAG, "saveCarers failed");
            e.printStackTrace();
        }
        FileUtility.unlockFile(getCarersSavePath(isLocal));
    }

    public static void saveCarers(Context context, String json) {
        // Chooses folders the same way as _CarerInfos.save.
        if (DeviceUtility.isAutitablock(context)) {
            if (DeviceUtility.canUsePublicStorage()) saveToFile(context, json, false);
            saveToFile(context, json, true);
        }
        else {
            saveToFile(context, json, !DeviceUtility.shouldUsePublicStorage());
        }
    }

    public static String loadCarers()
    {
        if (NativeUtility.getMainActivity() == null) return "";
        return loadCarers(NativeUtility.getMainActivity());
    }

    private static String loadFromFile(Context context, boolean isLocal)
    {
        // Returns an empty string when the lock fails, the file is missing or empty, or decryption
        // throws.
        if (!FileUtility.lockFile(getCarersSavePath(isLocal))) return "";
        String json = FileUtility.getLockedFileContents(getCarersSavePath(isLocal));
        if (json == null || json.isEmpty()) {
            FileUtility.unlockFile(getCarersSavePath(isLocal));
            return "";
        }
        try {
            String result = json;
            if (!isLocal) {
                result = StringEncryption.decrypt(context, json);
            }
            FileUtility.unlockFile(getCarersSavePath(isLocal));
            return result;
        }
        catch (Exception e) {
            Log.e(TAG, "loadCarers failed");
            e.printStackTrace();
        }
        FileUtility.unlockFile(getCarersSavePath(isLocal));
        return "";
    }

    public static String loadCarers(Context context) {
        String result = "";
        // Uses the same folder order as _CarerInfos.load, except that an empty result never
        // replaces an earlier non-empty one. Example: public returns data and local returns empty,
        // so the public data is kept.
        if (DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage()) result = loadFromFile(context, false);
        if (DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage()) {
            String temp = loadFromFile(context, true);
            if (!temp.isEmpty()) result = temp;
        }
        if (DeviceUtility.shouldUsePublicStorage()) {
            String temp = loadFromFile(context, false);
            if (!temp.isEmpty()) result = temp;
        }
        return result;
    }

    /**
     * Each call registers a new receiver on the main activity, which is not exported to other
     * apps. On screen off it clears carer mode and sets the carer id to -1, using the same load,
     * stamp, save and push sequence as the setters.
     */
    public static void addDeviceLockedListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                _CarerInfos.load(context);
                _CarerInfos.isCarer = false;
                _CarerInfos.carerId = -1;
                _CarerInfos.timestamp = DeviceUtility.getTimestampNow();
                _CarerInfos.save(context);
                updateGenericDataClient(context);
            }
        };

        ContextCompat.registerReceiver(NativeUtility.getMainActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static String getCarersSavePath(boolean localFolder)
    {
        return GalnetroActivity.getSavePath(localFolder) + CARERS_SAVE_FILE;
    }

    public static int getRememberedCarer()
    {
        // Uses the main activity as context, so it relies on one being set.
        _CarerInfos.load(NativeUtility.getMainActivity());
        return _CarerInfos.rememberedCarerId;
    }

    public static void setRememberedCarer(int rememberedCarerId)
    {
        _CarerInfos.load(NativeUtility.getMainActivity());
        _CarerInfos.rememberedCarerId = rememberedCarerId;
        // Only the remembered id changes, but the whole state gets the new timestamp and is saved.
        _CarerInfos.timestamp = DeviceUtility.getTimestampNow();
        _CarerInfos.save(NativeUtility.getMainActivity());
        updateGenericDataClient(NativeUtility.getMainActivity());
    }

    private static void updateGenericDataClient(Context context)
    {
        // The copy is pushed only when public storage is not in use; otherwise the state exists
        // only in the files.
        if (!DeviceUtility.shouldUsePublicStorage()) {
            CarerInfos infos = new CarerInfos();
            _CarerInfos.copyTo(infos);
            GenericDataClient.pushCarerInfos(context, infos);
        }
    }
}
