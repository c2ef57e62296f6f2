/*
 * Static entry points that take no context: each one forwards to Credentials or GenericDataClient
 * and passes the main activity from NativeUtility as the context.
 */
package com.galnetro.commons.api.credentials;

import com.galnetro.commons.dataSharing.GenericDataClient;
import com.fennex.modules.NativeUtility;

import org.json.JSONObject;

public class CredentialsWrappers {
    public static void saveCredentials(String access_token, String refresh_token,
                                           long refresh_token_timestamp, int resident_id,
                                           String public_identifier, String picture,
                                           String association_type){

        // setCredential only writes to disk when a main activity is available, so an earlier call
        // keeps the values in memory but does not persist them.
        Credentials.setCredential(access_token, refresh_token, refresh_token_timestamp, resident_id, public_identifier, picture, association_type);
    }

    public static String loadCredentials(){
        JSONObject json = Credentials.getJSONRepresentation(NativeUtility.getMainActivity().getBaseContext());
        // Gives the literal text "null" when nothing usable is stored: the load fails, the refresh
        // token is empty, or the JSON cannot be built.
        return json != null ? json.toString() : "null";
    }

    public static String getUniqueDeviceID() {
        try {
            return Credentials.getUniqueDeviceID(NativeUtility.getMainActivity());
        } catch(IllegalAccessException ia) {
            // This exception means no stored or newly derived ID can decrypt the public
            // credentials file, so callers get an empty string instead.
            return "";
        }
    }

    /**
     * Used to force the push of login infos.
     */
    public static void forcePushLoginInfo() {
        GenericDataClient.forcePushLoginInfo(NativeUtility.getMainActivity());
    }
}
