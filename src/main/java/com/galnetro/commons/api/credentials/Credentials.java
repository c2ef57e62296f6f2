package com.galnetro.commons.api.credentials;

import android.content.Context;
import android.util.Log;

import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.DeviceUtility;
import com.galnetro.commons.StringEncryption;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credentials live in static fields that act only as a cache: every public getter and setter
 * reloads them from disk first, so values written by another process or by a concurrent save are
 * picked up.
 */
public class Credentials {
    private static final String TAG = "Credential";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String REFRESH_TOKEN_TIMESTAMP = "refresh_token_timestamp";
    private static final String ASSOCIATION_TYPE = "association_type";
    private static final String NEED_FORCE_PUSH_TOKEN = "need_force_push_token";
    private static final String RESIDENT_ID = "resident_id";
    private static final String FILENAME = "CredentialsInfos.json";
    private static final String WORKSHOP_ID = "workshop_id";
    private static final String PUBLIC_IDENTIFIER = "public_identifier";
    private static final String PICTURE_LINK = "picture";

    private static final String UNIQUE_ID_FILENAME = "UniqueID.json";

    public static final int NO_ASSOCIATED_RESIDENT = -1;
    public static final int UNKNOWN_RESIDENT = -2;

    /**
     * These initial values match the defaults that load() restores before each read.
     */
    private static String _accessToken = "";
    private static String _refreshToken = "";
    private static long _tokenTimestamp;
    private static int _associationId = -2;
    private static String _publicIdentifier = "";
    private static String _pictureLink = "";
    private static String _associationType = "resident";

    private static boolean _needTokenForcePush = false;

    // Current device unique Identifier
    private static String uniqueDeviceID = null;

    /**
     * The value comes from a fresh load(), so it is UNKNOWN_RESIDENT when the file could not be
     * locked or read.
     */
    public synchronized static int getResidentId(Context context){
        load(context);
        return _associationId;
    }

    public synchronized static String getToken(Context context){
        load(context);
        return _accessToken;
    }
    public synchronized static String getRefreshToken(Context context){
        load(context);
        return _refreshToken;
    }

    public synchronized static boolean needForceTokenPush(Context context)
    {
        load(context);
        return _needTokenForcePush;
    }

    public synchronized static long getRefreshTokenTimestamp(Context context){
        load(context);
        return _tokenTimestamp;
    }

    public synchronized static String getAssociationType(Context context){
        load(context);
        return _associationType;
    }

    /**
     * Set a new refresh token if it differs from the current one and is more recent.
     * @param context Current context
     * @param refreshToken New refresh token
     * @param tokenTimestamp New refresh token timestamp
     * @param associationType New association type
     */
    public synchronized static void setRefreshToken(Context context, String refreshToken, long tokenTimestamp, String associationType) {
        // Load first so the comparison runs against what is stored, not against stale memory.
        load(context);
        Long tokenTimestampSeconds = DeviceUtility.safeTimestampToSecond(tokenTimestamp);
        // A token is taken only if it differs and its timestamp is strictly newer, so an equal
        // timestamp is rejected.
        if(!refreshToken.equals(_refreshToken) && tokenTimestampSeconds > _tokenTimestamp) {
            _refreshToken = refreshToken;
            _tokenTimestamp = tokenTimestampSeconds;
            // The old access token belonged to the previous refresh token, so it is cleared and
            // the force-push flag reset.
            _accessToken = "";
            _associationType = associationType;
            _needTokenForcePush = false;
            save(context);
        }
    }

    /**
     * Set the need token push
     * @param context Current context
     * @param needTokenForcePush New boolean state
     */
    public synchronized static void setNeedTokenForcePush(Context context, boolean needTokenForcePush){
        load(context);
        // Nothing is written when the flag already has the requested value.
        if(_needTokenForcePush != needTokenForcePush){
            _needTokenForcePush = needTokenForcePush;
            save(context);
        }
    }

    /**
     * Retrieve the UniqueID, may throw in case of invalid restricted access (unable to decrypt public credential).
     * Using this function will make sure unique id data will be consistent over all the data side.
     * @return The unique id
     */
    public static String getUniqueDeviceID(Context context) throws IllegalAccessException {
        // Once resolved, the ID is served from memory and the files are never read again; only
        // updateWithExternalIDInfos replaces it afterwards.
        if (uniqueDeviceID != null) {
            return uniqueDeviceID;
        }

        // Lock to prevent ID infos update
        synchronized (Credentials.class) {
            // The external scope is read only when public storage is usable, because loadUniqueID
            // asserts otherwise.
            IDInformation idInfos = Credentials.loadUniqueID(true);
            IDInformation externalIDInfos = null;
            if (DeviceUtility.canUsePublicStorage())
                externalIDInfos = Credentials.loadUniqueID(false);
            idInfos = Credentials.resolveIDInfos(context, idInfos, externalIDInfos);

            // Check resolved infos
            if (idInfos != null) {
                uniqueDeviceID = idInfos.id;
                return uniqueDeviceID;
            } else {
                // should not be possible, since resolveIDInfos already raise exception
                throw new AssertionError("Credentials: null ID information would get returned in getUniqueDeviceID");
            }
        }
    }

    /**
     * Retrieve unique ID information, may throw in case of invalid restricted access (unable to decrypt public credential).
     * Using this function will make sure unique id data will be consistent over all the data side.
     * @return The unique id infos
     */
    public synchronized static IDInformation getUniqueDeviceIDInfos(Context context) throws IllegalAccessException {
        // Unlike getUniqueDeviceID, this never uses the cached ID: it re-resolves on every call
        // and may rewrite both ID files.
        IDInformation idInfos = Credentials.loadUniqueID(true);
        IDInformation externalIDInfos = null;
        if (DeviceUtility.canUsePublicStorage())
            externalIDInfos = Credentials.loadUniqueID(false);
        idInfos = Credentials.resolveIDInfos(context, idInfos, externalIDInfos);

        // Check resolved infos
        if (idInfos != null) {
            return idInfos;
        } else {
            // should not be possible, since resolveIDInfos already raise exception
            throw new AssertionError("Credentials: null ID information would get returned in getUniqueDeviceIDInfos");
        }
    }

    /**
     * Update current unique id information with external informations, if more recent.
     * Will also update null infos.
     * @param externalDeviceID External id
     * @param externalDeviceIDCreated External id creation date
     */
    public synchronized static void updateWithExternalIDInfos(String externalDeviceID, Long externalDeviceIDCreated) {
        // External infos carry an empty initiator package, so they never equal an internally
        // created record.
        IDInformation externalIDInfos = new IDInformation(externalDeviceID, "", externalDeviceIDCreated);
        IDInformation internalIDInfos = Credentials.loadUniqueID(true);

        // Save unique ID if null or older
        if (internalIDInfos == null || internalIDInfos.isOlderThan(externalIDInfos)) {
            Credentials.saveUniqueID(externalIDInfos, true);
            uniqueDeviceID = externalIDInfos.id;
        }
    }

    /**
     * Set all credentials and save them if the main activity is available.
     */
    static synchronized void setCredential(String access_token, String refresh_token,
                                            long refresh_token_timestamp, int resident_id,
                                            String public_identifier, String picture, String association_type) {
        Credentials._accessToken = access_token;
        Credentials._refreshToken = refresh_token;
        Credentials._tokenTimestamp = DeviceUtility.safeTimestampToSecond(refresh_token_timestamp);
        Credentials._associationId = resident_id;
        Credentials._publicIdentifier = public_identifier;
        Credentials._pictureLink = picture;
        Credentials._associationType = association_type;
        Credentials._needTokenForcePush = false;

        // Without a main activity nothing is written, and the next getter's load() discards these
        // values.
        Context activity = NativeUtility.getMainActivity();
        if (activity != null) {
            Credentials.save(activity);
        }
    }

    static synchronized JSONObject getJSONRepresentation(Context context) {
        // Returns null when loading fails or no refresh token is stored. Here the timestamp is a
        // number, while the file stores it as a string.
        if (!load(context) || _refreshToken.isEmpty()) {
            return null;
        }

        try {
            JSONObject jsonToSave = new JSONObject();
            jsonToSave.put(ACCESS_TOKEN, _accessToken);
            jsonToSave.put(REFRESH_TOKEN, _refreshToken);
            jsonToSave.put(REFRESH_TOKEN_TIMESTAMP, _tokenTimestamp);
            jsonToSave.put(RESIDENT_ID, _associationId);
            jsonToSave.put(PUBLIC_IDENTIFIER, _publicIdentifier);
            jsonToSave.put(PICTURE_LINK, _pictureLink);
            jsonToSave.put(ASSOCIATION_TYPE, _associationType);

            return jsonToSave;

        } catch (JSONException e) {
            Log.e(TAG, "getJSONRepresentation failed");
            e.printStackTrace();
        }
        return null;
    }

    public static IDInformation loadUniqueID(boolean internal) {
        if (!internal && !DeviceUtility.canUsePublicStorage())
            throw new AssertionError("external Credentials::loadUniqueID is not allowed on this Android version");

        // Lock, read and unlock happen before parsing, so the lock is never held across JSON work.
        // A failed lock, an empty file or unparsable JSON all return null.
        String path = GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME;

        // Try locking the file.
        if(!FileUtility.lockFile(path))
            return null;

        String json = FileUtility.getLockedFileContents(path);
        FileUtility.unlockFile(path);

        IDInformation result = null;

        // Check if a valid json is loaded
        if(json != null && !json.isEmpty()) {
            try {
                // Import file
                JSONObject jsonObject = new JSONObject(json);
                result = new IDInformation(jsonObject);

            } catch(Exception e) {
                Log.w(TAG, "Load of unique ID failed");
            }
        }
        return result;
    }

    /**
     * Picks the ID that can still decrypt the public credentials file, then writes it to every
     * usable scope so both copies agree. Never returns null: it either returns an ID or throws.
     */
    private static IDInformation resolveIDInfos(Context context, IDInformation internalIDInfos, IDInformation externalIDInfos) throws IllegalAccessException {
        IDInformation idInfos = null;

        long currentTimestamp = System.currentTimeMillis();
        boolean needCredentialsReset = false;
        boolean writeIDinfos = false;

        // Without public storage the internal record is the only source; a new one is created when
        // it is missing.
        if (!DeviceUtility.canUsePublicStorage()) {
            if (internalIDInfos != null) {
                idInfos = internalIDInfos;
            } else {
                // create a new unique ID on private scope
                idInfos = new IDInformation(
                    NativeUtility.getUniqueIdentifierByContext(context),
                    context.getPackageName(),
                    currentTimestamp / 1000
                );

                writeIDinfos = true;
            }
        } else {
            // Credentials already exists ? Need to check if decryption is possible
            boolean hasExistingCredentials = Credentials.doesPublicCredentialsExists();

            if (internalIDInfos != null || externalIDInfos != null) {
                // There is at least one data scope not empty
                if (internalIDInfos == null) {
                    // Data can be decrypted using external infos ?
                    if (!hasExistingCredentials || Credentials.canDecryptPublicCredentials(externalIDInfos.id))
                        idInfos = externalIDInfos;
                    else
                        needCredentialsReset = true;
                    writeIDinfos = true;
                } else if (externalIDInfos == null) {
                    // Data can be decrypted using internal infos ?
                    if (!hasExistingCredentials || Credentials.canDecryptPublicCredentials(internalIDInfos.id))
                        idInfos = internalIDInfos;
                    else
                        needCredentialsReset = true;
                    writeIDinfos = true;
                } else {
                    // Both scope exists! Need to keep one
                    // If there is no existing credentials take the oldest
                    if (!hasExistingCredentials) {
                        // On equal dates, or when neither has a date, the external record wins.
                        if (internalIDInfos.isOlderThan(externalIDInfos)) {
                            idInfos = internalIDInfos;
                        } else {
                            idInfos = externalIDInfos;
                        }
                        // Both files are rewritten only when the two records differ in id,
                        // initiator or date.
                        writeIDinfos = !internalIDInfos.equals(externalIDInfos);
                    } else {
                        // Credentials exists

                        // Can decrypt with internal ID infos ? if yes, drop the external infos
                        if (Credentials.canDecryptPublicCredentials(internalIDInfos.id)) {
                            idInfos = internalIDInfos;
                            writeIDinfos = !internalIDInfos.equals(externalIDInfos);
                        } else {
                            // Cannot decrypt with internal, try with external
                            if (Credentials.canDecryptPublicCredentials(externalIDInfos.id))
                                idInfos = externalIDInfos;
                            else
                                needCredentialsReset = true;
                            // The internal record is unusable here, so files are always rewritten,
                            // with the external record or a reset ID.
                            writeIDinfos = true;
                        }
                    }
                }
            } else {
                // Both infos are empty, create a new ID
                idInfos = new IDInformation(
                    NativeUtility.getUniqueIdentifierByContext(context),
                    context.getPackageName(),
                    currentTimestamp / 1000
                );
                writeIDinfos = true;
            }
        }

        // Something went wrong ?
        if (needCredentialsReset) {
            // Cannot decrypt credentials even with current unique ID, exit now
            if (!Credentials.canDecryptPublicCredentials(NativeUtility.getUniqueIdentifierByContext(context))) {
                // Remove infos that won't be ever be usable
                if (internalIDInfos != null)
                    Credentials.removeUniqueIDFile(true);
                if (externalIDInfos != null)
                    Credentials.removeUniqueIDFile(false);

                throw new IllegalAccessException("Could not find a suitable Device ID that allow decrypting credentials");
            }

            // New ID infos are generated using the current infos
            idInfos = new IDInformation(
                NativeUtility.getUniqueIdentifierByContext(context),
                context.getPackageName(),
                currentTimestamp / 1000
            );
            writeIDinfos = true;
        }

        // Save on storage if mandatory and able
        if (writeIDinfos) {
            Credentials.saveUniqueID(idInfos, true);
            if (DeviceUtility.canUsePublicStorage())
                Credentials.saveUniqueID(idInfos, false);
        }

        return idInfos;
    }

    private static boolean doesPublicCredentialsExists() {
        if(!DeviceUtility.canUsePublicStorage())
            throw new AssertionError("Cannot check credentials without public storage access");

        File file = new File(GalnetroActivity.getPublicPath() + FILENAME);
        // A zero-length file counts as no credentials.
        return file.exists() && file.length() > 0;
    }

    private static boolean canDecryptPublicCredentials(String uniqueID) {
        if(!DeviceUtility.canUsePublicStorage())
            throw new AssertionError("Cannot try decrypting credentials without public storage access");

        String path = GalnetroActivity.getPublicPath() + FILENAME;

        // Try locking the file.
        if(!FileUtility.lockFile(path))
            return true;

        String json = FileUtility.getLockedFileContents(path);
        FileUtility.unlockFile(path);

        // Failure is only possible when Credential exists
        if(json != null && !StringEncryption.canDecrypt(json, uniqueID))
            return false;

        return true;
    }

    private static void saveUniqueID(IDInformation idInformation, boolean internal) {
        String path = GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME;

        // Try locking the file.
        if(!FileUtility.lockFile(path))
            return;

        try {
            FileUtility.writeLockedFile(path, idInformation.getJSONRepresentation().toString());
        } catch (Exception e){
            Log.e(TAG, "Save of unique ID failed: "+e.getMessage());
        }

        // Unlock the file.
        FileUtility.unlockFile(path);
    }

    /**
     * The delete result is ignored, so removing a file that is not there is not an error.
     */
    private static void removeUniqueIDFile(boolean internal) {
        // Remove unique id file, may not want to check return result (usually when file do not exists)
        FileUtility.deleteFile(GalnetroActivity.getSavePath(internal) + UNIQUE_ID_FILENAME);
    }

    /**
     * Load the credential from file.
     * If the file doesn't exist, ignore it but do not use the memory.
     * context : activity of the app.
     * @return true if success.
     */
    private static boolean load(Context context){
        // Reset before reading so a missing or unreadable file yields defaults instead of values
        // from an earlier load.
        _accessToken = "";
        _refreshToken = "";
        _tokenTimestamp = 0;
        _associationId = UNKNOWN_RESIDENT;
        _publicIdentifier = "";
        _pictureLink = "";
        _associationType = "resident";
        _needTokenForcePush = false;

        // Each later load overwrites fields set by an earlier one, so the order decides which file
        // wins. At least one branch always runs, and the return value reflects only the last file
        // read.
        boolean loaded = false;
        // On supported version, common load first to prevent overwrite
        if(DeviceUtility.canUsePublicStorage() && !DeviceUtility.shouldUsePublicStorage())
            loaded = loadFromFile(context, false);

        // For autiticonnect or non use of external only
        if(DeviceUtility.isAutitablock(context) || !DeviceUtility.shouldUsePublicStorage())
            loaded = loadFromFile(context, true);

        // Common one must be the last one
        if(DeviceUtility.shouldUsePublicStorage())
            loaded = loadFromFile(context, false);
        return loaded;
    }

    private static boolean loadFromFile(Context context, boolean internal){
        String path = GalnetroActivity.getSavePath(internal) + FILENAME;

        // try locking the file.
        if(!FileUtility.lockFile(path))
            return false;

        String JSONString = FileUtility.getLockedFileContents(path);
        FileUtility.unlockFile(path);

        // Check if a valid json is loaded
        if(JSONString != null && !JSONString.isEmpty()){
            try {
                // Only the public file is encrypted; the internal one is plain JSON.
                if(!internal)
                    JSONString = StringEncryption.decrypt(context, JSONString);
                // import file
                JSONObject jsonFile = new JSONObject(JSONString);

                // Access token
                if (jsonFile.has(ACCESS_TOKEN) && jsonFile.get(ACCESS_TOKEN) instanceof String)
                    _accessToken = jsonFile.getString(ACCESS_TOKEN);
                // Refresh token
                if (jsonFile.get(REFRESH_TOKEN) instanceof String)
                    _refreshToken = jsonFile.getString(REFRESH_TOKEN);
                //Refresh token timestamp
                if (jsonFile.has(REFRESH_TOKEN_TIMESTAMP) && jsonFile.get(REFRESH_TOKEN_TIMESTAMP) instanceof String)
                    _tokenTimestamp = DeviceUtility.safeTimestampToSecond(Long.parseLong(jsonFile.getString(REFRESH_TOKEN_TIMESTAMP)));

                // A stored token always gets a nonzero timestamp. Staying at 1 keeps it below any
                // real timestamp, so setRefreshToken still accepts a newer token.
                if(!_refreshToken.isEmpty() && _tokenTimestamp == 0)
                    _tokenTimestamp = 1;

                // With no stored ID, an absent token means NO_ASSOCIATED_RESIDENT and a present
                // token means UNKNOWN_RESIDENT.
                if(jsonFile.has(RESIDENT_ID) && jsonFile.get(RESIDENT_ID) instanceof Integer)
                    _associationId = jsonFile.getInt(RESIDENT_ID);
                else
                    _associationId = _refreshToken.isEmpty() ? NO_ASSOCIATED_RESIDENT : UNKNOWN_RESIDENT;

                if(jsonFile.has(PUBLIC_IDENTIFIER) && jsonFile.get(PUBLIC_IDENTIFIER) instanceof String)
                    _publicIdentifier = jsonFile.getString(PUBLIC_IDENTIFIER);

                if (jsonFile.has(PICTURE_LINK) && jsonFile.get(PICTURE_LINK) instanceof String)
                    _pictureLink = jsonFile.getString(PICTURE_LINK);

                if(jsonFile.has(ASSOCIATION_TYPE) && jsonFile.get(ASSOCIATION_TYPE) instanceof String)
                    _associationType = jsonFile.getString(ASSOCIATION_TYPE);

                if (jsonFile.has(NEED_FORCE_PUSH_TOKEN) && jsonFile.get(NEED_FORCE_PUSH_TOKEN) instanceof Boolean)
                    _needTokenForcePush = jsonFile.getBoolean(NEED_FORCE_PUSH_TOKEN);

                return true;
            } catch (Exception e) {
                Log.e(TAG, "load failed (JSON Exception)");
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Store the credential.
     */
    private static boolean save(Context context){
        // Autitablock writes the public copy when allowed, then the internal one. The return value
        // reflects only the internal write.
        if(DeviceUtility.isAutitablock(context)){
            if(DeviceUtility.canUsePublicStorage())
                saveToFile(context, false);
            return saveToFile(context, true);
        }
        return saveToFile(context, !DeviceUtility.shouldUsePublicStorage());
    }

    private static boolean saveToFile(Context context, boolean internal){
        String path = GalnetroActivity.getSavePath(internal) + FILENAME;

        // try locking the file.
        if(!FileUtility.lockFile(path))
            return false;

        JSONObject jsonToSave = new JSONObject();
        try {
            jsonToSave.put(REFRESH_TOKEN, _refreshToken);
            jsonToSave.put(REFRESH_TOKEN_TIMESTAMP, Long.toString(_tokenTimestamp));
            jsonToSave.put(RESIDENT_ID, _associationId);
            jsonToSave.put(PUBLIC_IDENTIFIER, _publicIdentifier);
            jsonToSave.put(PICTURE_LINK, _pictureLink);
            jsonToSave.put(ASSOCIATION_TYPE, _associationType);
            // The access token and force-push flag go only to the internal file. A load from the
            // public file leaves them at "" and false.
            if(internal){
                jsonToSave.put(ACCESS_TOKEN, _accessToken);
                jsonToSave.put(NEED_FORCE_PUSH_TOKEN, _needTokenForcePush);
            }
        } catch (Exception e){
            Log.e(TAG, "save failed (JSON Exception)");
            e.printStackTrace();
            // Every early return unlocks first so the file is not left locked.
            FileUtility.unlockFile(path);
            return false;
        }

        // Write the file
        String toWrite;
        try {
            toWrite = internal ? jsonToSave.toString() : StringEncryption.encrypt(context, jsonToSave.toString());
        } catch (Exception e){
            Log.e(TAG, "save failed (Encryption exception)");
            e.printStackTrace();
            FileUtility.unlockFile(path);
            return false;
        }
        // The write result is not checked, so this returns true once encryption succeeds.
        FileUtility.writeLockedFile(path, toWrite);

        FileUtility.unlockFile(path);
        return true;
    }

    /**
     * Needs access_token, public_identifier, picture and a resident_id or workshop_id; resident_id
     * wins when both are present. The refresh token is left as stored. A type mismatch returns
     * false without saving, and the next load() drops any fields already assigned.
     */
    public static synchronized boolean handleInformationsResponse(Context context, String jsonResponse){
        // Load first so the save keeps what is stored, not stale memory.
        load(context);
        try {
            JSONObject jsonInformationsResponse = new JSONObject(jsonResponse);

            if(jsonInformationsResponse.has(ACCESS_TOKEN) &&
                    jsonInformationsResponse.has(PUBLIC_IDENTIFIER) &&
                    jsonInformationsResponse.has(PICTURE_LINK) &&
                    (jsonInformationsResponse.has(RESIDENT_ID) || jsonInformationsResponse.has(WORKSHOP_ID))){
                _accessToken = (String) jsonInformationsResponse.get(ACCESS_TOKEN);
                _publicIdentifier = (String) jsonInformationsResponse.get(PUBLIC_IDENTIFIER);
                _pictureLink = (String) jsonInformationsResponse.get(PICTURE_LINK);

                if(jsonInformationsResponse.has(RESIDENT_ID)){
                    _associationId = (int) jsonInformationsResponse.get(RESIDENT_ID);
                    _associationType = "resident";
                } else {
                    _associationId = (int) jsonInformationsResponse.get(WORKSHOP_ID);
                    _associationType = "workshop";
                }

                save(context);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "refresh token failed");
            e.printStackTrace();
        }
        return false;
    }

    public static synchronized void resetCredential(Context context){
        _accessToken = "";
        _refreshToken = "";
        // Stamping the reset time means setRefreshToken then rejects any token not newer than the
        // reset.
        _tokenTimestamp = DeviceUtility.getTimestampNow()/1000;
        _associationId = NO_ASSOCIATED_RESIDENT;
        _publicIdentifier = "";
        _pictureLink = "";
        _associationType = "resident";
        _needTokenForcePush = false;

        save(context);
    }
}
