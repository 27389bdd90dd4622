/*
 * A stateless extender shared as one object.
 */
package support

import androidx.core.app.NotificationCompat

/**
 * The options that go with a custom sound: the default lights and vibration but not the default sound,
 * which would play instead of it.
 */
object NotificationOptionsModifier : NotificationCompat.Extender {
    /**
     * setDefaults replaces any earlier defaults flags, so a DEFAULT_SOUND set before this extender
     * is dropped.
     */
    override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder =
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)
}
