/*
 * Drives the data-sharing link between Galnetro apps under Robolectric. The local
 * GenericDataProvider serves one row of shared values and accepts updates tagged with a version.
 * MasterApp acts as another installed app: the client reads its row on resume and writes to it
 * when a shared value changes locally. The tests cover the choice of master package, pulls on
 * resume, pushes after local changes, the block on pushes while the versions differ, and a master
 * that asks for the storage permission.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galnetro.AgendaHost;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.ReinforcerHelper;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.api.credentials.Credentials;
import com.galnetro.commons.api.credentials.CredentialsWrappers;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class GenericDataTest extends AgendaHost {
    /**
     * Authority of this app's own provider: the package name followed by .commons.data, the same
     * pattern MasterApp registers under.
     */
    private static final Uri DATA = Uri.parse("content://com.galnetro.agenda.commons.data/");

    /**
     * Sets the version the master will report, then pauses and resumes the host activity so that
     * the client pulls the master row again.
     */
    private void resumeWithMaster(String version) {
        MasterApp.row.put("version", version);
        controller.pause().resume();
    }

    @Test
    public void providerServesOneRowAndAppliesVersionedUpdates() {
        GenericDataProvider provider = Robolectric.buildContentProvider(GenericDataProvider.class).create("com.galnetro.agenda.commons.data").get();
        // Unknown columns are dropped from the projection. The single row reports ResidentID -1
        // before any selection, and version 3.
        try (Cursor cursor = provider.query(DATA, new String[]{"ResidentID", "unknown", "version", "isCarer"}, null, null, null)) {
            assertArrayEquals(new String[]{"ResidentID", "version", "isCarer"}, cursor.getColumnNames());
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("-1", cursor.getString(0));
            assertEquals("3", cursor.getString(1));
        }

        ContentValues values = new ContentValues();
        values.put("version", "3");
        values.put("ResidentID", "12");
        values.put("isCarer", "true");
        values.put("selectedCarer", "4");
        values.put("rememberedCarer", "2");
        values.put("rememberedCarer_timestamp", "5000");
        // The update reports as many changes as values given, six here.
        assertEquals(values.size(), app.getContentResolver().update(DATA, values, null, null));
        assertEquals(12, ResidentInfoWrapper.getResidentID());
        assertEquals(4, CarerWrapper.getSelectedCarer());
        // Older carer infos lose against the stored ones.
        values.put("selectedCarer", "5");
        // Timestamp 4000 is older than the stored 5000, so selectedCarer 5 is refused.
        values.put("rememberedCarer_timestamp", "4000");
        provider.update(DATA, values, null, null);
        assertEquals(4, CarerWrapper.getSelectedCarer());

        // Version 2 is below the provider's 3, so the whole update is refused with the
        // outdated-client message.
        values.put("version", "2");
        assertThrows(DataColumns.OUTDATED_CLIENT_MESSAGE, IllegalArgumentException.class, () -> provider.update(DATA, values, null, null));
        // A caller from another package, com.example.other, is refused even for a query.
        shadowOf(provider).setCallingPackage("com.example.other");
        assertThrows(IllegalArgumentException.class, () -> provider.query(DATA, new String[]{"version"}, null, null, null));
    }

    @Test
    public void masterIsAutitablockThenPurchasingPackageThenEarliestInstalled() {
        // This app is installed at 1000, after puzzle at 100 and timein at 200, so puzzle is the
        // earliest installed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1000;
        MasterApp.install(app, "com.galnetro.timein", 200);
        MasterApp.install(app, "com.galnetro.puzzle", 100);
        assertEquals("com.galnetro.puzzle", GenericDataClient.getMasterPackage(app));
        // A purchasing package outranks install time.
        StorePurchase.setPurchasingPackage("com.galnetro.timein");
        assertEquals("com.galnetro.timein", GenericDataClient.getMasterPackage(app));
        // autitablock outranks both, although it was installed last, at 300.
        MasterApp.install(app, "com.galnetro.autitablock", 300);
        assertEquals("com.galnetro.autitablock", GenericDataClient.getMasterPackage(app));
    }

    @Test
    public void resumePullsTheMasterValues() {
        MasterApp.install(app, "com.galnetro.voice", 0);
        MasterApp.row.put("isCarer", "true");
        MasterApp.row.put("selectedCarer", "4");
        MasterApp.row.put("rememberedCarer", "2");
        // A current timestamp keeps the pulled carer infos from being older than the ones stored
        // locally.
        MasterApp.row.put("rememberedCarer_timestamp", String.valueOf(System.currentTimeMillis()));
        MasterApp.row.put("ResidentID", "9");
        resumeWithMaster("3");
        assertTrue(CarerWrapper.isCarerMode());
        assertEquals(4, CarerWrapper.getSelectedCarer());
        assertEquals(9, ResidentInfoWrapper.getResidentID());
        // Applying the pulled values sends nothing back.
        assertNull(MasterApp.received);
    }

    @Test
    public void localChangesArePushedToTheMaster() {
        MasterApp.install(app, "com.galnetro.voice", 0);
        // An update made with the app context applies the value without pushing it, whereas
        // setResidentID pushes the value together with version 3.
        ResidentInfoWrapper.updateResidentID(app, 6);
        assertNull(MasterApp.received);
        ResidentInfoWrapper.setResidentID(7);
        assertEquals("7", MasterApp.received.getAsString("ResidentID"));
        assertEquals("3", MasterApp.received.getAsString("version"));
        CarerWrapper.setCarerMode(true, 3);
        assertEquals("3", MasterApp.received.getAsString("selectedCarer"));
        ReinforcerHelper.setData(true, "{\"stars\":2}");
        assertEquals("{\"stars\":2}", MasterApp.received.getAsString("Reinforcer"));
        CredentialsWrappers.saveCredentials("access", "refresh", 1700000000L, 5, "pub", "pic", "resident");
        CredentialsWrappers.forcePushLoginInfo();
        assertEquals("refresh", MasterApp.received.getAsString("refreshToken"));
        // A successful push clears the force-push flag.
        assertFalse(Credentials.needForceTokenPush(app));
    }

    @Test
    public void versionMismatchBlocksPushesUntilTheNextPull() {
        MasterApp.install(app, "com.galnetro.voice", 0);
        // Master version 4 differs from this app's 3, so pushes are blocked.
        resumeWithMaster("4");
        // The engine is told on the GL thread after 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ResidentInfoWrapper.setResidentID(7);
        assertNull(MasterApp.received);

        // A matching version on the next resume lifts the block.
        resumeWithMaster("3");
        ResidentInfoWrapper.setResidentID(8);
        assertEquals("8", MasterApp.received.getAsString("ResidentID"));

        // An older master is reported to the engine with its name.
        MasterApp.received = null;
        resumeWithMaster("2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ResidentInfoWrapper.setResidentID(9);
        assertNull(MasterApp.received);
    }

    @Test
    public void storagePermissionOpensTheMasterAndLaterPullsGoThrough() {
        MasterApp.install(app, "com.galnetro.voice", 0);
        MasterApp.needStoragePermission = true;
        // The master's query fails for lack of the storage permission, so the client opens the
        // master with an ACTION_VIEW intent on its package-name scheme.
        resumeWithMaster("3");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("com.galnetro.voice://", opened.getDataString());
        // The login info was not sent, so it stays flagged to be pushed again.
        CredentialsWrappers.saveCredentials("access", "refresh", 1700000000L, 5, "pub", "pic", "resident");
        CredentialsWrappers.forcePushLoginInfo();
        assertTrue(Credentials.needForceTokenPush(app));

        MasterApp.needStoragePermission = false;
        MasterApp.row.put("ResidentID", "5");
        // With the permission granted, the next resume pulls the row normally.
        resumeWithMaster("3");
        assertEquals(5, ResidentInfoWrapper.getResidentID());
    }
}
