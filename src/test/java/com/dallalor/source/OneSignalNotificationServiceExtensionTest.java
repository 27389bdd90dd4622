/*
 * Checks how received pushes are shaped: a notification with id 7 goes to
 * OneSignal.notificationReceived, and the test reads what the shadow NotificationManager then
 * holds under that id. With the application context it expects the launcher icon, the notification
 * colour, the push sound resource, and lights plus vibrate defaults. The second test wraps the
 * context so that every resource lookup by name answers 0. It still expects the icon and the
 * colour, but no sound and no defaults.
 */
package com.dallalor.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneSignalNotificationServiceExtensionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private Notification receive(Context context) throws Exception {
        OneSignal.notificationReceived(context, new OSNotification(7, "Breaking", "News"));
        // The notification is always read from the application's manager, whatever context was
        // passed in.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
    }

    @Test
    public void receivedNotificationHasTheAppIconAndThePushSound() throws Exception {
        Notification notification = receive(app);

        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.notification), notification.color);
        assertEquals(Uri.parse("android.resource://com.dallalor.source/" + R.raw.push), notification.sound);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, notification.defaults);
    }

    @Test
    public void withoutThePushSoundOnlyTheContextModifierApplies() throws Exception {
        Resources base = app.getResources();
        // Only getIdentifier is overridden, so resources fetched by id still resolve while lookups
        // by name fail.
        Resources noRaw = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return 0;
            }
        };
        Notification notification = receive(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return noRaw;
            }
        });

        assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.notification), notification.color);
        assertNull(notification.sound);
        assertEquals(0, notification.defaults);
    }
}
