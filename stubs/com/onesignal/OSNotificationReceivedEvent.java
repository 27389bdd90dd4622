// Stand-in for OneSignal's notification received event (a push service; no registry serves it): getNotification()
// gives the received notification; complete(..) completes: builds the notification (with a mutable copy's extenders)
// and posts it with NotificationManager. It names no channel, so the notification keeps the sound and
// defaults the extenders set (NotificationCompat clears them for a channel's on API 26+).
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public class OSNotificationReceivedEvent {
    private final Context context;
    private final OSNotification notification;

    OSNotificationReceivedEvent(Context context, OSNotification notification) {
        this.context = context;
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    @SuppressWarnings("deprecation")
    public void complete(OSNotification notification) {
        // A null notification throws here on notification.title; OneSignal takes null to mean the
        // notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(notification.title)
                .setContentText(notification.body);
        if (notification instanceof OSMutableNotification) {
            ((OSMutableNotification) notification).extend(builder);
        }
        context.getSystemService(NotificationManager.class).notify(notification.androidNotificationId, builder.build());
    }
}
