/*
 * Schedules local notifications on one notification channel, either right away or by queueing them
 * for a later batch. createNotificationChannel records the channel id that planNotification stamps
 * into each NotificationInformation, so the channel should be created before any notification is
 * planned. planNotification either passes the notification straight to NotificationScheduler or
 * appends it to the static toSave queue. validatePendingNotifications later hands that queue to
 * the scheduler on a background thread, and cancelNotifications forwards ids to the scheduler.
 */
package com.galnetro.commons;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.galnetro.commons.notifications.NotificationInformation;
import com.galnetro.commons.notifications.NotificationScheduler;
import com.fennex.modules.NativeUtility;

import java.util.ArrayList;
import java.util.List;

public class NotificationHandler {
    private static final String TAG = "NotificationHandler";
    /**
     * Empty until a channel is created; planNotification copies whatever value it holds at the
     * moment of the call.
     */
    private static String _channelId = "";
    private static List<NotificationInformation> toSave;


    public static void createNotificationChannel(String channelName, String channelDescription, String channelId)
    {
        // Calling again with the same id is allowed and recreates the channel; any different id
        // after the first one fails.
        if(!_channelId.isEmpty() && !_channelId.equals(channelId))
            throw new AssertionError("A notification channel already exist with a different name");
        
        _channelId = channelId;
        Context context = NativeUtility.getMainActivity();
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(channel);
        else
            throw new AssertionError("couldn't get Notification manager");
    }

    public static void planNotification(long timestampMillis, String message, String title, String url, int notificationId, boolean save)
    {
        final NotificationInformation info = new NotificationInformation(timestampMillis, message, title, url, notificationId, _channelId, NativeUtility.getMainActivity().getSmallIcon());
        // On Android 12 and later, exact alarms need the user's permission. Without it the
        // settings screen opens and this notification is dropped, not queued, so the caller must
        // plan it again once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) NativeUtility.getMainActivity().getSystemService(Context.ALARM_SERVICE);

            if (alarmManager != null) {
                if(!alarmManager.canScheduleExactAlarms()) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    NativeUtility.getMainActivity().startActivity(intent);
                    return;
                }
            } else {
                throw new AssertionError("couldn't get alarm manager");
            }
        }

        // save=true defers scheduling until validatePendingNotifications. The list is created only
        // here, so a null toSave tells validation that nothing was ever queued.
        if(save) {
            if(toSave == null)
                toSave = new ArrayList<>();

            toSave.add(info);
        } else NotificationScheduler.schedule(NativeUtility.getMainActivity(), info);
    }

    public static void validatePendingNotifications()
    {
        if(toSave == null) return;

        final Context context = NativeUtility.getMainActivity();

        // Hands the whole queue as one batch to a background thread and starts an empty one, so
        // notifications planned meanwhile wait for the next validation. toSave stays non-null.
        final List<NotificationInformation> pending = toSave;
        toSave = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {
                NotificationScheduler.schedule(context, pending);
            }
        }.start();
    }

    /**
     * The ids are passed to the scheduler unchanged.
     */
    public static void cancelNotifications(int[] ids)
    {
        NotificationScheduler.cancel(NativeUtility.getMainActivity(), ids);
    }
}
