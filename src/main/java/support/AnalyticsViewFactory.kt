/*
 * A Flutter platform view factory whose views are blank; creating one is the point, because each
 * creation logs an analytics event.
 */
package support

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Platform views that report to Firebase Analytics that they were shown.
 */
class AnalyticsViewFactory(private val analytics: FirebaseAnalytics) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // An empty View; args are ignored.
        val view = View(context)
        // One screen_view event per created view, carrying Flutter's viewId as view_id.
        analytics.logEvent("screen_view", Bundle().apply { putInt("view_id", viewId) })
        return object : PlatformView {
            override fun getView(): View = view
            // There is nothing to release.
            override fun dispose() {}
        }
    }
}
