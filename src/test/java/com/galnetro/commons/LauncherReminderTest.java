/*
 * Tests reminders sent to the launcher app: plan broadcasts PLAN_REMINDER with a FileProvider URI
 * for the picture, a later plan with the same picture marks it cached and sends no URI, and unplan
 * sends UNPLAN_REMINDER with the ids, after which the picture is sent again.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galnetro.AgendaHost;

import org.junit.Test;

import java.io.File;

public class LauncherReminderTest extends AgendaHost {
    @Test
    public void picturesAreSentOnceWhilePendingAndAgainAfterUnplan() {
        String picture = new File(app.getCacheDir(), "pic.png").getAbsolutePath();
        write(picture, "png");
        // Seconds, not milliseconds: the current time divided by 1000, plus 3600 for one hour
        // ahead.
        long at = System.currentTimeMillis() / 1000 + 3600;

        LauncherReminder.plan(at, "Lunch", "Agenda", "", 1, picture, false, 0, 0);
        Intent first = lastBroadcast();
        assertEquals("com.galnetro.launcher.PLAN_REMINDER", first.getAction());
        assertEquals("com.galnetro.launcher", first.getPackage());
        assertEquals("/pic.png", first.getStringExtra("picture"));
        assertEquals("com.galnetro.agenda.file_provider", first.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        LauncherReminder.plan(at, "Walk", "Agenda", "", 2, picture, false, 0, 0);
        // Reminder 2 uses the picture already sent with reminder 1, so only the cachedPicture flag
        // goes out.
        assertTrue(lastBroadcast().getBooleanExtra("cachedPicture", false));
        assertNull(lastBroadcast().getParcelableExtra(Intent.EXTRA_STREAM));

        LauncherReminder.unplan(new int[]{1, 2});
        assertEquals("com.galnetro.launcher.UNPLAN_REMINDER", lastBroadcast().getAction());
        assertArrayEquals(new int[]{1, 2}, lastBroadcast().getIntArrayExtra("uids"));
        // With both ids unplanned, the same picture counts as new again and a URI is attached.
        LauncherReminder.plan(at, "Walk", "Agenda", "", 2, picture, false, 0, 0);
        assertNotNull(lastBroadcast().getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
