/*
 * Schedules and shows local notifications in two halves: schedule copies a NotificationInformation
 * into the extras of a broadcast intent aimed at this receiver and sets it as an exact wake-up
 * alarm, and onReceive later rebuilds the notification from those extras and posts it. The
 * notification id is the shared key: it is the request code of the alarm and of the tap action,
 * and the NotificationManager id, which lets cancel find both a pending alarm and a notification
 * already shown.
 */
package com.galnetro.commons.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Sets an exact alarm for each planned notification, keyed by its id, and posts the notification
 * when the alarm reaches this receiver. Tapping it opens the app with the notification's url.
 */
public class NotificationScheduler extends BroadcastReceiver {
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_ID = "notificationId";
    private static final String EXTRA_CHANNEL = "channelId";
    private static final String EXTRA_ICON = "smallIcon";

    /**
     * Every alarm PendingIntent is built here, so scheduling and cancelling use the same request
     * code, target and immutability flag and therefore match.
     */
    private static PendingIntent getAlarmIntent(Context context, int notificationId, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, notificationId, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * With FLAG_UPDATE_CURRENT, scheduling an id that is already pending replaces the extras of
     * the existing PendingIntent, and AlarmManager replaces an alarm set with a matching
     * PendingIntent, so an id holds at most one alarm.
     */
    public static void schedule(Context context, NotificationInformation info) {
        Intent intent = new Intent(context, NotificationScheduler.class);
        intent.putExtra(EXTRA_MESSAGE, info.message);
        intent.putExtra(EXTRA_TITLE, info.title);
        intent.putExtra(EXTRA_URL, info.url);
        intent.putExtra(EXTRA_ID, info.notificationId);
        intent.putExtra(EXTRA_CHANNEL, info.channelId);
        intent.putExtra(EXTRA_ICON, info.smallIcon);

        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, info.timestampMillis,
                getAlarmIntent(context, info.notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void schedule(Context context, List<NotificationInformation> infos) {
        for (NotificationInformation info : infos) {
            schedule(context, info);
        }
    }

    /**
     * Cancels the alarms of those ids and removes those notifications if already shown.
     */
    public static void cancel(Context context, int[] ids) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        for (int id : ids) {
            // PendingIntent matching ignores extras, so a bare intent to this receiver with the
            // same id finds the scheduled alarm; FLAG_NO_CREATE gives null instead of creating one
            // when nothing is pending.
            PendingIntent alarm = getAlarmIntent(context, id, new Intent(context, NotificationScheduler.class), PendingIntent.FLAG_NO_CREATE);
            if (alarm != null) {
                alarmManager.cancel(alarm);
                alarm.cancel();
            }
            // Runs whether or not an alarm was found, so a notification that has already fired is
            // removed too.
            notificationManager.cancel(id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to 0 for ints and null for strings.
        int notificationId = intent.getIntExtra(EXTRA_ID, 0);
        // The url travels as an extra of the launch intent so the opened activity can read it;
        // using the id as request code keeps taps on different notifications from sharing and
        // overwriting one PendingIntent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtra(EXTRA_URL, intent.getStringExtra(EXTRA_URL));
        PendingIntent open = PendingIntent.getActivity(context, notificationId, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setAutoCancel removes the notification once it is tapped.
        Notification notification = new Notification.Builder(context, intent.getStringExtra(EXTRA_CHANNEL))
                .setSmallIcon(intent.getIntExtra(EXTRA_ICON, 0))
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
    }
}
