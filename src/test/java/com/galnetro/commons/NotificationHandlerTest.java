/*
 * Tests NotificationHandler on top of the alarm scheduler: a planned notification sets an exact
 * alarm at its time, firing it posts the notification on the "agenda" channel with a tap that
 * opens Agenda with the url, and cancelling removes both alarm and notification. Notifications
 * planned with the last argument true wait until validatePendingNotifications, which schedules
 * them on another thread.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galnetro.AgendaHost;
import com.galnetro.agenda.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class NotificationHandlerTest extends AgendaHost {
    private ShadowAlarmManager alarms;

    @Before
    public void channel() {
        // Exact alarms are allowed so the scheduler's setExactAndAllowWhileIdle is accepted, and
        // the channel exists before any notification is posted on it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationHandler.createNotificationChannel("Agenda", "Reminders", "agenda");
    }

    @Test
    public void plannedNotificationShowsAtItsTimeAndCancels() {
        // Milliseconds here, unlike the seconds used for launcher reminders.
        long at = System.currentTimeMillis() + 60000;
        NotificationHandler.planNotification(at, "Time for lunch", "Agenda", "agenda://lunch", 7, false);
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // Firing delivers the alarm's broadcast; idling the main looper lets the receiver post
        // notification 7.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("agenda", shown.getChannelId());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        assertEquals("Agenda", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for lunch", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.galnetro.agenda.Agenda", open.getComponent().getClassName());
        assertEquals("agenda://lunch", open.getStringExtra("url"));

        // Replanning id 7 sets a new alarm; cancel must remove that alarm and the notification
        // already shown.
        NotificationHandler.planNotification(at, "Again", "Agenda", "", 7, false);
        NotificationHandler.cancelNotifications(new int[]{7});
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void savedNotificationsWaitForValidation() {
        NotificationHandler.planNotification(System.currentTimeMillis() + 60000, "Later", "Agenda", "", 8, true);
        // Saved notifications are held back, not scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        NotificationHandler.validatePendingNotifications();
        // Planned while the first batch is being scheduled: it waits for its own validation.
        NotificationHandler.planNotification(System.currentTimeMillis() + 90000, "Even later", "Agenda", "", 9, true);
        // Scheduling happens off the main thread, so the test waits; only notification 8 is
        // scheduled, since 9 was planned after validation began.
        waitFor(() -> !alarms.getScheduledAlarms().isEmpty());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A second validation schedules notification 9, making two alarms.
        NotificationHandler.validatePendingNotifications();
        waitFor(() -> alarms.getScheduledAlarms().size() == 2);
    }
}
