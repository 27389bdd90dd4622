// Stand-in for the OneSignal push SDK's entry (a push service; no registry serves it): on a received
// notification it runs the notification service extension named in the app's manifest meta-data.
package com.onesignal;

import android.content.Context;
import android.content.pm.PackageManager;

public final class OneSignal {
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public static void notificationReceived(Context context, OSNotification notification) throws Exception {
        // Missing meta-data throws here; OneSignal instead shows the notification without an
        // extension.
        String extension = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.onesignal.NotificationServiceExtension");
        OSRemoteNotificationReceivedHandler handler = (OSRemoteNotificationReceivedHandler)
                Class.forName(extension).getDeclaredConstructor().newInstance();
        handler.remoteNotificationReceived(context, new OSNotificationReceivedEvent(context, notification));
    }
}
