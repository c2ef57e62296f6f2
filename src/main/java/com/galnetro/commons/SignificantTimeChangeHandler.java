package com.galnetro.commons;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.galnetro.commons.dataSharing.GalnetroProvider;
import com.fennex.modules.FileUtility;
import com.fennex.modules.NativeUtility;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignificantTimeChangeHandler {
    private static final String TAG = "SignificantTimeChange";
    private static final String ELAPSED_TIME_FILE = "LastKnownElapsedTime.json";
    private static final String ELAPSED_TIME_SEC = "ElapsedTimeSec";
    private static final String TIMESTAMP_SEC = "TimestampSec";

    /**
     * 3600 seconds. Clock jumps up to one hour are treated as normal drift.
     */
    private static final long SIGNIFICANT_TIME_CHANGE_THRESHOLD = 60L * 60L; // sec

    private static String getGalnetroFolderPath(Context context) {
        // The stats folders under dataPoint/ are resolved from this same root.
        return DeviceUtility.shouldUsePublicStorage() ? FileUtility.getPublicPath() + "/Android/data/Galnetro/SharedLibrary/" : FileUtility.getLocalPath(context) + "/Library/";
    }

    /*
    * This method keeps track of the device's elapsedRealTime and the current timestamp by writing them to a file, so that
    * later significant time changes can be detected against these values.
    * */
    public static void overrideCurrentTime(Context context)
    {
        String path = getGalnetroFolderPath(context) + ELAPSED_TIME_FILE;
        // If the file cannot be locked, nothing is written and the saved reference values stay as
        // they were.
        if(!FileUtility.lockFile(path)) {
            Log.e(TAG, "Couldn't lock file " + path + ", not possible to overrideCurrentTime");
            FileUtility.unlockFile(path);
            return;
        }

        JSONObject timeInfo = new JSONObject();

        try {
            long time = SystemClock.elapsedRealtime();
            long timestamp = System.currentTimeMillis();
            // Both values are stored in whole seconds, truncated. For example, 123456 ms is saved
            // as 123.
            timeInfo.put(ELAPSED_TIME_SEC, time / 1000);
            timeInfo.put(TIMESTAMP_SEC, timestamp / 1000);
            FileUtility.writeLockedFile(path, timeInfo.toString());
            Log.i(TAG, "Overwrote time since boot to: " + timeInfo.getLong(ELAPSED_TIME_SEC) + "s, current timestamp: " + timeInfo.getLong(TIMESTAMP_SEC));
            FileUtility.unlockFile(path);
        } catch (JSONException e) {
            Log.e(TAG, "Exception during overrideCurrentTime:");
            e.printStackTrace();
        }
    }

    /*
    * Alias method using the current main activity's context.
    * */
    public static void checkSignificantTimeChange()
    {
        if(NativeUtility.getMainActivity() != null)
            checkSignificantTimeChange(NativeUtility.getMainActivity());
    }

    /*
    * This method checks whether a significant time change occurred since the values were last saved, by comparing how much the
    * current timestamp advanced with how much SystemClock.elapsedRealtime advanced. 'elapsedRealtime' is a monotonic clock that
    * is not affected by the user changing the time.
    * If the two deltas differ by more than an hour, the timestamps of the statistics are shifted by that difference.
    * The saved values are then updated to the current ones.
    * */
    public static void checkSignificantTimeChange(Context context)
    {
        String path = getGalnetroFolderPath(context) + ELAPSED_TIME_FILE;
        if(!FileUtility.lockFile(path)) {
            Log.e(TAG, "Couldn't lock file " + path + ", not possible to checkSignificantTimeChange");
            FileUtility.unlockFile(path);
            return;
        }

        String jsonDataStr = FileUtility.getLockedFileContents(path);
        if(jsonDataStr == null || jsonDataStr.isEmpty()) {
            FileUtility.unlockFile(path);
            Log.e(TAG, "File is empty: " + path + ", not possible to checkSignificantTimeChange");
            return;
        }

        try {
            JSONObject timeInfo = new JSONObject(jsonDataStr);

            // Both fields must be integral numbers. Otherwise nothing is shifted and the file is
            // left unchanged.
            if(timeInfo.has(ELAPSED_TIME_SEC) && (timeInfo.get(ELAPSED_TIME_SEC) instanceof Integer || timeInfo.get(ELAPSED_TIME_SEC) instanceof Long) && timeInfo.has(TIMESTAMP_SEC) && (timeInfo.get(TIMESTAMP_SEC) instanceof Integer || timeInfo.get(TIMESTAMP_SEC) instanceof Long)) {
                long previousTimeSec = timeInfo.getLong(ELAPSED_TIME_SEC);
                long previousTimestampSec = timeInfo.getLong(TIMESTAMP_SEC);

                long currentTimeSec = SystemClock.elapsedRealtime() / 1000L;
                long currentTimestampSec = System.currentTimeMillis() / 1000L;
                // elapsedRealtime restarts at boot, so a smaller current value means a reboot. No
                // shift is applied, but the reference values are still rebased below.
                if(previousTimeSec > currentTimeSec) {
                    Log.w(TAG, "Error during time checking: previous elapsed time is greater than current time. This is only possible if the device was restarted and the app didn't get boot time yet.");
                } else {
                    long deltaSinceBootSec = currentTimeSec - previousTimeSec;
                    long deltaTimestampSec = currentTimestampSec - previousTimestampSec;
                    // Example: elapsed time goes from 1000 to 4600 (3600 s) while the timestamp
                    // goes from 5000 to 15800 (10800 s). deltaDelta is 7200, so stats are shifted
                    // by +7200 s. A negative result shifts them back.
                    long deltaDeltaSec = deltaTimestampSec - deltaSinceBootSec;
                    long deltaDeltaSecAbs = Math.abs(deltaDeltaSec);
                    // The comparison is strict: a difference of exactly 3600 s is not shifted.
                    if (deltaDeltaSecAbs > SIGNIFICANT_TIME_CHANGE_THRESHOLD) {
                        Log.i(TAG, "Significant time change of " + deltaDeltaSec + "s detected!  Time-shifting stats created date. (timestamp delta: " + deltaTimestampSec + "s, time since boot delta: " + deltaSinceBootSec + "s)");
                        fixStatsTimestamp(getGalnetroFolderPath(context) + "dataPoint/usage/", deltaDeltaSec);
                        fixStatsTimestamp(getGalnetroFolderPath(context) + "dataPoint/exercise/", deltaDeltaSec);

                        // Each tool has its own subfolder of stats, and each subfolder is
                        // processed separately.
                        String toolDataPath = getGalnetroFolderPath(context) + "dataPoint/tool/";
                        String[] toolLst = new File(toolDataPath).list();
                        if(toolLst != null && toolLst.length > 0) {
                            for(String tool : toolLst) {
                                fixStatsTimestamp(toolDataPath + tool + "/", deltaDeltaSec);
                            }
                        }
                    } else {
                        Log.i(TAG, "No significant time change detected: only " + deltaDeltaSec + "s (timestamp delta: " + deltaTimestampSec + "s, time since boot delta: " + deltaSinceBootSec + "s)");
                    }
                }

                // After any successful parse the reference is moved to now, so the next check only
                // measures changes from this point.
                timeInfo.put(ELAPSED_TIME_SEC, currentTimeSec);
                timeInfo.put(TIMESTAMP_SEC, currentTimestampSec);
                FileUtility.writeLockedFile(path, timeInfo.toString());
                Log.i(TAG, "Updated time since boot to: " + timeInfo.getLong(ELAPSED_TIME_SEC) + "s (previous: " + previousTimeSec + "s), current timestamp: " + timeInfo.getLong(TIMESTAMP_SEC) + " (previous: " + previousTimestampSec + ")");
            }
        } catch(JSONException e) {
            Log.e(TAG, "Exception during checkSignificantTimeChange:");
            e.printStackTrace();
        }

        FileUtility.unlockFile(path);
    }

    /*
    * For each JSON file in the specified folder, we change their timestamps by adding 'deltaTime' seconds to the existing date
    * (both numeric and string-encoded values). Files that cannot be parsed are deleted.
    * */
    private static void fixStatsTimestamp (String folderPath, long deltaTime)
    {
        // list() returns null when the folder does not exist, so a missing folder is a no-op.
        String[] jsonFiles = new File(folderPath).list();
        if(jsonFiles == null || jsonFiles.length == 0) return;

        // Sorting makes the processing order deterministic.
        Arrays.sort(jsonFiles);

        for(String file : jsonFiles) {
            String path = folderPath + file;
            if(GalnetroProvider.isJsonFile(new File(path))) {
                // Files that are locked elsewhere, empty, or not JSON are skipped and left
                // unshifted.
                if(!FileUtility.lockFile(path)) continue;
                String content = FileUtility.getLockedFileContents(path);
                if(content == null || content.length() <= 0) {
                    FileUtility.unlockFile(path);
                    continue;
                }

                try {
                    JSONObject jsonEntry = new JSONObject(content);
                    String[] fields = { "unix_time", "created" };
                    for(String field : fields) {
                        // Each field keeps its original encoding: a string stays a string, and a
                        // number stays a number. Values of any other type, and strings that are not
                        // whole numbers, are left as they are.
                        if(jsonEntry.has(field)) {
                            if(jsonEntry.get(field) instanceof String) {
                                try {
                                    long timestamp = Long.parseLong(jsonEntry.getString(field));
                                    jsonEntry.put(field, String.valueOf(timestamp + deltaTime));
                                } catch(NumberFormatException ignored) { }
                            } else if(jsonEntry.get(field) instanceof Integer || jsonEntry.get(field) instanceof Long) {
                                long timestamp = jsonEntry.getLong(field);
                                jsonEntry.put(field, timestamp + deltaTime);
                            }
                        }
                    }

                    FileUtility.writeLockedFile(path, jsonEntry.toString());
                } catch(JSONException e) {
                    // The finally block still unlocks the path after the deletion.
                    FileUtility.deleteFile(path);
                    continue;
                } finally {
                    FileUtility.unlockFile(path);
                }
            }
        }
    }
}
