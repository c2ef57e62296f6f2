package com.galnetro.commons;

import android.util.Log;

import com.fennex.modules.FileUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the package through which the app's purchase was made, as shared between the apps, in
 * StorePurchase.json under the internal save path. Nothing here makes or grants a purchase.
 */
public class StorePurchase {
    private static final String TAG = "StorePurchase";
    private static final String FILENAME = "StorePurchase.json";
    private static final String PURCHASING_PACKAGE = "purchasingPackage";

    private static String getSavePath()
    {
        return GalnetroActivity.getSavePath(true) + FILENAME;
    }

    /**
     * Returns "" when no purchasing package is known or the file cannot be locked or read.
     */
    public static String getPurchasingPackage()
    {
        if(!FileUtility.lockFile(getSavePath())) return "";

        String jsonDataStr = FileUtility.getLockedFileContents(getSavePath());
        FileUtility.unlockFile(getSavePath());

        String purchasingPackage = "";
        if(jsonDataStr != null && !jsonDataStr.isEmpty()) {
            try {
                purchasingPackage = new JSONObject(jsonDataStr).optString(PURCHASING_PACKAGE, "");
            } catch (JSONException e) {
                Log.e(TAG, "load failed (JSON Exception)");
                e.printStackTrace();
            }
        }
        return purchasingPackage;
    }

    public static void setPurchasingPackage(String purchasingPackage)
    {
        if(!FileUtility.lockFile(getSavePath())) return;

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put(PURCHASING_PACKAGE, purchasingPackage);
            FileUtility.writeLockedFile(getSavePath(), jsonData.toString());
        } catch (JSONException e) {
            Log.e(TAG, "save failed (JSON Exception)");
            e.printStackTrace();
        }

        FileUtility.unlockFile(getSavePath());
    }
}
