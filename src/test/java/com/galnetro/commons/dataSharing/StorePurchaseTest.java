/*
 * Checks that a purchasingPackage value handled by GenericDataClient, counted as one change, is
 * then served back by this app's own data provider through the content resolver.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.galnetro.AgendaHost;

import org.junit.Test;

import java.util.Collections;

public class StorePurchaseTest extends AgendaHost {
    @Test
    public void purchasingPackageReceivedIsServedBack() {
        assertEquals(1, GenericDataClient.handleModifications(app, Collections.singletonMap("purchasingPackage", "com.galnetro.voice")));
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.galnetro.agenda.commons.data/"), new String[]{"purchasingPackage"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("com.galnetro.voice", cursor.getString(0));
        }
    }
}
