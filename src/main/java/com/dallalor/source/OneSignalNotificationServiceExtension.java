package com.dallalor.source;

import support.NotificationContextModifier;
import support.NotificationOptionsModifier;
import support.NotificationSoundModifier;

import android.content.Context;
import android.util.Log;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class OneSignalNotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    @Override
    public void remoteNotificationReceived(Context applicationContext, OSNotificationReceivedEvent notificationReceivedEvent) {
        Log.e("GDM", "WE MADE IT");

        // get mutable copy of notification
        OSMutableNotification mutableNotification = notificationReceivedEvent.getNotification().mutableCopy();

        mutableNotification.setExtender(new NotificationContextModifier(applicationContext, 0));

        // get sound identifier from res/raw
        int soundId = applicationContext.getResources().getIdentifier("push", "raw", applicationContext.getPackageName());
        Log.e("GDM", "RawId: " + soundId);
        // update to custom sound file if one is defined - else leave defaults
        if (soundId != 0) {
            mutableNotification.setExtender(new NotificationSoundModifier(applicationContext, soundId));
            mutableNotification.setExtender(NotificationOptionsModifier.INSTANCE);
        }

        // Completed on both paths: without that sound the notification keeps just the
        // context modifier applied above.
        notificationReceivedEvent.complete(mutableNotification);
    }
}
