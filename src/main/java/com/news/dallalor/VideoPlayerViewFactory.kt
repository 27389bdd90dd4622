package com.news.dallalor

import android.content.Context

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Creates VideoPlayerPlatformView instances for the Flutter player views.
 */
@Instrumented
class VideoPlayerViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // Extract playerId from creation params, fallback to generated ID
        val creationParams = args as? Map<String?, Any?>
        // If args is not a map or has no string playerId, the view id is used instead. For
        // example, viewId 3 gives "player_3".
        val playerId = creationParams?.get("playerId") as? String ?: "player_$viewId"

        LogInstrumentation.d("VideoPlayerViewFactory", "Creating platform view for playerId: $playerId")

        // Create the platform view for this player
        return VideoPlayerPlatformView(context!!, playerId)
    }
}
