// Stand-in for OneSignal's received notification (a push service; no registry serves it): its id, title
// and body; mutableCopy() gives its mutable copy.
package com.onesignal;

public class OSNotification {
    final int androidNotificationId;
    final String title;
    final String body;

    public OSNotification(int androidNotificationId, String title, String body) {
        this.androidNotificationId = androidNotificationId;
        this.title = title;
        this.body = body;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }
}
