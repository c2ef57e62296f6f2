/*
 * Tests the carer mode kept by CarerWrapper: storing the selected and remembered carer and the
 * carer list, applying carer infos only when their timestamp is newer, and leaving carer mode when
 * the screen turns off.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galnetro.AgendaHost;

import org.json.JSONObject;
import org.junit.Test;

public class CarerWrapperTest extends AgendaHost {
    @Test
    public void carerModeSelectedAndRememberedCarer() {
        CarerWrapper.setCarerMode(true, 3);
        CarerWrapper.setRememberedCarer(2);
        assertTrue(CarerWrapper.isCarerMode());
        assertEquals(3, CarerWrapper.getSelectedCarer());
        assertEquals(2, CarerWrapper.getRememberedCarer());

        CarerWrapper.saveCarers("[{\"id\":3}]");
        assertEquals("[{\"id\":3}]", CarerWrapper.loadCarers());
    }

    @Test
    public void onlyNewerCarerInfosApply() {
        CarerWrapper.setCarerMode(true, 3);
        CarerWrapper.CarerInfos infos = CarerWrapper.getCarerInfos(app);
        infos.carerId = 5;
        // Same timestamp as the stored infos, so the change to carer 5 is ignored and carer 3
        // stays selected.
        CarerWrapper.setCarerInfos(app, infos);
        assertEquals(3, CarerWrapper.getSelectedCarer());
        // Raising the timestamp by one makes the infos newer, so the next call applies carer 5.
        infos.timestamp++;
        CarerWrapper.setCarerInfos(app, infos);
        assertEquals(5, CarerWrapper.getSelectedCarer());
    }

    @Test
    public void screenOffLeavesCarerMode() throws Exception {
        // The listener has to be added before the broadcast, or nothing reacts to
        // ACTION_SCREEN_OFF.
        CarerWrapper.addDeviceLockedListener();
        CarerWrapper.setCarerMode(true, 3);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast; afterwards the stored CarerID is -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CarerWrapper.isCarerMode());
        assertEquals(-1, new JSONObject(read(local("SelectedCarer.json"))).getInt("CarerID"));
    }
}
