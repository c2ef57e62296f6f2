/*
 * Immutable record of one planned notification, which NotificationScheduler.schedule copies field
 * by field into alarm extras; every field is public, final and set once by the constructor.
 */
package com.galnetro.commons.notifications;

/**
 * One planned local notification.
 */
public class NotificationInformation {
    /**
     * When the alarm fires, in milliseconds since the epoch, as given to AlarmManager with
     * RTC_WAKEUP.
     */
    public final long timestampMillis;
    public final String message;
    public final String title;
    public final String url;
    public final int notificationId;
    public final String channelId;
    public final int smallIcon;

    public NotificationInformation(long timestampMillis, String message, String title, String url, int notificationId, String channelId, int smallIcon) {
        this.timestampMillis = timestampMillis;
        this.message = message;
        this.title = title;
        this.url = url;
        this.notificationId = notificationId;
        this.channelId = channelId;
        this.smallIcon = smallIcon;
    }
}
