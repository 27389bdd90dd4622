// Stand-in for OneSignal's mutable copy of a notification (a push service; no registry serves it): keeps
// the extenders given to setExtender and applies them in order to a NotificationCompat.Builder.
package com.onesignal;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class OSMutableNotification extends OSNotification {
    private final List<NotificationCompat.Extender> extenders = new ArrayList<>();

    OSMutableNotification(OSNotification notification) {
        super(notification.androidNotificationId, notification.title, notification.body);
    }

    public void setExtender(NotificationCompat.Extender extender) {
        // Appends, so every extender given applies; OneSignal keeps only the last extender set.
        extenders.add(extender);
    }

    NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        for (NotificationCompat.Extender extender : extenders) {
            builder.extend(extender);
        }
        return builder;
    }
}
