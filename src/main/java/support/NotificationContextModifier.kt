/*
 * A NotificationCompat.Extender that applies branding from a Context.
 */
package support

import android.content.Context
import androidx.core.app.NotificationCompat
import com.dallalor.source.R

/**
 * Gives a notification what the app's context has for it: the app's icon as its small icon (at the
 * given icon level) and the app's notification colour.
 */
class NotificationContextModifier(private val context: Context, private val iconLevel: Int) :
    NotificationCompat.Extender {
    /**
     * Applied through NotificationCompat.Builder.extend, this returns the same builder, so earlier
     * settings stay and chaining continues. iconLevel picks a level of a LevelListDrawable icon.
     */
    override fun extend(builder: NotificationCompat.Builder): NotificationCompat.Builder =
        builder.setSmallIcon(context.applicationInfo.icon, iconLevel)
            .setColor(context.getColor(R.color.notification))
}
