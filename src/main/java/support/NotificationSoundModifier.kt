/*
 * A NotificationCompat.Extender that points the notification's sound at a raw resource of this
 * app.
 */
package support

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Gives a notification the app's sound soundId from res/raw.
 */
class NotificationSoundModifier(private val context: Context, private val soundId: Int) :
    NotificationCompat.Extender {
    override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder =
        builder.setSound(Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$soundId"))
}
