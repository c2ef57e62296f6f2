/*
 * Checks two pieces of shared state through the host's app: the selected resident ID starts at -1
 * and follows both a direct set and an update made with the app context, and the reinforcer record
 * is replaced by an update only when its timestamp is not older than the stored one.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnetro.AgendaHost;

import org.junit.Test;

public class ResidentAndReinforcerTest extends AgendaHost {
    @Test
    public void selectedResidentIsSetAndUpdated() {
        // The assertion needs -1 before any selection, so the test depends on the host starting
        // from empty state.
        assertEquals(-1, ResidentInfoWrapper.getResidentID());
        ResidentInfoWrapper.setResidentID(7);
        assertEquals(7, ResidentInfoWrapper.getResidentID());
        ResidentInfoWrapper.updateResidentID(app, 8);
        assertEquals(8, ResidentInfoWrapper.getResidentID(app));
    }

    @Test
    public void reinforcerUpdateKeepsTheNewerRecord() {
        ReinforcerHelper.setData(true, "{\"stars\":1}");
        long stamp = ReinforcerHelper.getTimestamp();
        // Passing true to setData flags the record for a sync.
        assertTrue(ReinforcerHelper.shouldSync());
        assertEquals("{\"stars\":1}", ReinforcerHelper.getData());

        // An update stamped one tick older is ignored, while the next one with an equal stamp
        // replaces the data, so a tie goes to the incoming record.
        ReinforcerHelper.update(app, false, "older", stamp - 1);
        assertEquals("{\"stars\":1}", ReinforcerHelper.getData());
        ReinforcerHelper.update(app, false, "same time", stamp);
        assertEquals("same time", ReinforcerHelper.getData());
        ReinforcerHelper.update(app, true, "newer", stamp + 1);
        assertEquals("newer", ReinforcerHelper.getData());
        assertEquals(stamp + 1, ReinforcerHelper.getTimestamp());
    }
}
