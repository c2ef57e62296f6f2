/*
 * Tests the credential store: the carer and credential files in the public folder, the choice of
 * the unique device ID between the internal and the public UniqueID.json, and the refresh-token
 * rules. Tests on public storage set the SDK to 28. The cached device ID is reset through
 * reflection so that the next lookup reads the ID files again. The device ID that is kept is the
 * one that decrypts the saved public credentials.
 */
package com.galnetro.commons.api.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galnetro.AgendaHost;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.StringEncryption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The public copies are encrypted with the unique device ID; public storage is used below Android 10. */
public class CredentialsTest extends AgendaHost {
    /**
     * Writes the private static uniqueDeviceID directly; null forces Credentials to work the ID
     * out again on the next lookup instead of using its cached value.
     */
    private void useDeviceID(String id) {
        ReflectionHelpers.setStaticField(Credentials.class, "uniqueDeviceID", id);
    }

    /**
     * Clears the cached ID, then writes an internal record (agenda, created 100) and a public one
     * (voice, created 200). A null internal ID leaves that file as it is, and a null external ID
     * deletes the public file.
     */
    private void saveIDs(String internalID, String externalID) throws Exception {
        useDeviceID(null);
        if (internalID != null) write(local("UniqueID.json"), new IDInformation(internalID, "com.galnetro.agenda", 100L).getJSONRepresentation().toString());
        String external = GalnetroActivity.getPublicPath() + "/UniqueID.json";
        if (externalID != null) write(external, new IDInformation(externalID, "com.galnetro.voice", 200L).getJSONRepresentation().toString());
        else new java.io.File(external).delete();
    }

    @Test
    public void carerListIsEncryptedInThePublicFolder() {
        setSdk(28);
        CarerWrapper.saveCarers("[{\"id\":1}]");
        String stored = read(GalnetroActivity.getPublicPath() + "/CarersInfos.json");
        assertNotEquals("[{\"id\":1}]", stored);
        // DEVICE_ID from the host is the key here; the same text must not open with any other ID.
        assertTrue(StringEncryption.canDecrypt(stored, DEVICE_ID));
        assertFalse(StringEncryption.canDecrypt(stored, "another-device"));
        assertEquals("[{\"id\":1}]", CarerWrapper.loadCarers());
    }

    @Test
    public void credentialsRoundTripThroughThePublicFile() throws Exception {
        setSdk(28);
        // The refresh timestamp goes in as milliseconds and comes back as seconds: 1700000000000
        // is read as 1700000000.
        CredentialsWrappers.saveCredentials("access", "refresh", 1700000000000L, 5, "pub", "pic", "resident");
        JSONObject loaded = new JSONObject(CredentialsWrappers.loadCredentials());
        assertEquals("refresh", loaded.getString("refresh_token"));
        assertEquals(1700000000L, loaded.getLong("refresh_token_timestamp"));
        assertEquals(5, loaded.getInt("resident_id"));
        // The access token is only kept in the internal file.
        assertEquals("", loaded.getString("access_token"));
        // The public copy is encrypted, so the token text never shows in the raw file.
        assertFalse(read(GalnetroActivity.getPublicPath() + "/CredentialsInfos.json").contains("refresh"));
    }

    @Test
    public void deviceIDIsTheOneThatOpensThePublicCredentials() throws Exception {
        setSdk(28);
        // Saving while the cached ID is id-B encrypts the public credentials with id-B.
        useDeviceID("id-B");
        CredentialsWrappers.saveCredentials("access", "refresh", 1700000000L, 5, "pub", "pic", "resident");

        // The internal ID is id-A, but only id-B decrypts the credentials saved above, so id-B is
        // chosen and written back into the internal file.
        saveIDs("id-A", "id-B");
        assertEquals("id-B", Credentials.getUniqueDeviceID(app));
        assertTrue(read(local("UniqueID.json")).contains("id-B"));

        // A record that lacks a field is still compared with the other, and both copies then agree.
        write(local("UniqueID.json"), "{\"uniqueID\":\"id-B\",\"uniqueIDCreationDate\":200}");
        useDeviceID(null);
        assertEquals("id-B", Credentials.getUniqueDeviceID(app));
        assertEquals(read(local("UniqueID.json")), read(GalnetroActivity.getPublicPath() + "/UniqueID.json"));

        // Neither the stored ID nor this device's own opens them: the ID files are dropped.
        saveIDs("id-A", null);
        assertThrows(IllegalAccessException.class, () -> Credentials.getUniqueDeviceID(app));
        assertFalse(new java.io.File(local("UniqueID.json")).exists());
    }

    @Test
    public void deviceIDIsCreatedKeptAndReplacedByAMoreRecentExternalOne() throws Exception {
        // The first lookup gives the host's DEVICE_ID, and its creation date is the reference for
        // the external records below.
        assertEquals(DEVICE_ID, CredentialsWrappers.getUniqueDeviceID());
        long created = Credentials.getUniqueDeviceIDInfos(app).createdDate;
        // An external ID created one unit earlier is ignored. One created one unit later replaces
        // the ID both in the wrapper's cached value and in the stored infos.
        Credentials.updateWithExternalIDInfos("older-id", created - 1);
        assertEquals(DEVICE_ID, Credentials.getUniqueDeviceIDInfos(app).id);
        Credentials.updateWithExternalIDInfos("newer-id", created + 1);
        assertEquals("newer-id", CredentialsWrappers.getUniqueDeviceID());
        assertEquals("newer-id", Credentials.getUniqueDeviceIDInfos(app).id);
    }

    @Test
    public void refreshTokenRulesAndServerResponse() throws Exception {
        CredentialsWrappers.saveCredentials("access", "refresh", 1000L, 5, "pub", "pic", "resident");
        // The stored timestamp is 1000: a token at 999 is older and one at 1000 is no newer, so
        // both are refused. This is unlike the reinforcer, where a tie wins.
        Credentials.setRefreshToken(app, "older", 999L, "resident");
        Credentials.setRefreshToken(app, "same-time", 1000L, "resident");
        assertEquals("refresh", Credentials.getRefreshToken(app));
        // A newer token is accepted, its millisecond timestamp is stored in seconds, and the
        // access token is emptied.
        Credentials.setRefreshToken(app, "newer", 1700000000000L, "workshop");
        assertEquals("newer", Credentials.getRefreshToken(app));
        assertEquals(1700000000L, Credentials.getRefreshTokenTimestamp(app));
        assertEquals("", Credentials.getToken(app));

        // Another process stores a newer token before the server's answer comes in.
        JSONObject stored = new JSONObject(read(local("CredentialsInfos.json")));
        write(local("CredentialsInfos.json"), stored.put("refresh_token", "newest").put("refresh_token_timestamp", "1800000000").toString());
        // The answer carries no refresh token, so the newer one on disk is kept, and workshop_id 8
        // becomes the resident ID.
        assertTrue(Credentials.handleInformationsResponse(app, "{\"access_token\":\"a2\",\"public_identifier\":\"p\",\"picture\":\"x\",\"workshop_id\":8}"));
        assertEquals("newest", Credentials.getRefreshToken(app));
        assertEquals(8, Credentials.getResidentId(app));
        assertEquals("workshop", Credentials.getAssociationType(app));
        // An answer with only an access token is refused.
        assertFalse(Credentials.handleInformationsResponse(app, "{\"access_token\":\"a3\"}"));

        Credentials.setNeedTokenForcePush(app, true);
        assertTrue(Credentials.needForceTokenPush(app));
        // A reset drops the resident to NO_ASSOCIATED_RESIDENT, empties the stored credentials so
        // that loading returns the text null, and clears the force-push flag.
        Credentials.resetCredential(app);
        assertEquals(Credentials.NO_ASSOCIATED_RESIDENT, Credentials.getResidentId(app));
        assertEquals("null", CredentialsWrappers.loadCredentials());
        assertFalse(Credentials.needForceTokenPush(app));
    }
}
