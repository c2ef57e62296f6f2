/*
 * Verifies that recorded stats are moved in time when the wall clock jumps. overrideCurrentTime
 * writes a reference into Library/LastKnownElapsedTime.json. clockJumpedBy lowers its TimestampSec
 * so that the next checkSignificantTimeChange sees a jump of that many seconds. A jump of half an
 * hour leaves the usage and tool stats alone. A two-hour jump adds the jump to their unix_time and
 * created fields.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnetro.AgendaHost;

import org.json.JSONObject;
import org.junit.Test;

public class SignificantTimeChangeHandlerTest extends AgendaHost {
    /** Moves the recorded reference back, as if the clock had since jumped forward by that much. */
    private void clockJumpedBy(long seconds) throws Exception {
        // The reference is a JSON object with TimestampSec in seconds; lowering it makes more wall
        // time appear to have passed since it was recorded.
        JSONObject reference = new JSONObject(read(local("Library/LastKnownElapsedTime.json")));
        reference.put("TimestampSec", reference.getLong("TimestampSec") - seconds);
        write(local("Library/LastKnownElapsedTime.json"), reference.toString());
    }

    @Test
    public void statsAreShiftedOnlyWhenTheClockJumpsMoreThanAnHour() throws Exception {
        String usage = local("Library/dataPoint/usage/1.json");
        String tool = local("Library/dataPoint/tool/quiz_stat/1.json");
        write(usage, "{\"unix_time\":\"1000\",\"created\":2000}");
        write(tool, "{\"created\":2000}");

        SignificantTimeChangeHandler.overrideCurrentTime(app);
        // 1800 seconds is under the one-hour limit, so unix_time must stay at 1000.
        clockJumpedBy(1800);
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        assertEquals("1000", new JSONObject(read(usage)).get("unix_time"));

        clockJumpedBy(7200);
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        JSONObject shifted = new JSONObject(read(usage));
        long shift = Long.parseLong(shifted.getString("unix_time")) - 1000;
        // One extra second is allowed because the real clock may tick between recording the
        // reference and checking it: a 7200-second jump can read as 7200 or 7201.
        assertTrue("shift " + shift, shift == 7200 || shift == 7201);
        // Every created field moves by the same amount as unix_time, so 2000 becomes 2000 plus the
        // measured shift.
        assertEquals(2000 + shift, shifted.getLong("created"));
        assertEquals(2000 + shift, new JSONObject(read(tool)).getLong("created"));

        // A time that is not a whole number stays as it is; the rest is shifted once.
        write(usage, "{\"unix_time\":\"1000.5\",\"created\":2000}");
        clockJumpedBy(7200);
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        // The second call sees no new jump, which shows the first call records a fresh reference;
        // otherwise created would be shifted twice.
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        shifted = new JSONObject(read(usage));
        assertEquals("1000.5", shifted.getString("unix_time"));
        assertEquals(2000 + shift, shifted.getLong("created"));
    }
}
