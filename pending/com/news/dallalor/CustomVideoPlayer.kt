package com.news.dallalor

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

class CustomVideoPlayer {

    /**
     * Every reply is discarded, so success, error and not-implemented results alike give the
     * caller no feedback.
     */
    private class NoOpResult : MethodChannel.Result {
        override fun success(result: Any?) { /* No operation */ }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() { /* No operation */ }
    }

    // Coroutine block that builds the QuickPlay player for the authorized content
    private fun authorizationSuspendLambda(authToken: ContentAuthorizationToken, config: VideoConfig): suspend CoroutineScope.() -> Unit = {
        buildQuickPlayPlayerFor(authToken, config)
    }
}
