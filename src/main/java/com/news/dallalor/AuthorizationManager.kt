/*
 * Builds a platform authorizer and a content authorizer from AuthorizationConfig once, at
 * construction. startAuthorization turns its strings into a PlatformAsset and runs the content
 * authorization pipeline on an IO coroutine. It then switches to the main thread to deliver the
 * result. Delivery goes only to the listener captured when the request began, and only if that
 * listener is still the current one, so callers set the listener before starting.
 */
package com.news.dallalor

import android.content.Context
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.playback.contentAuthorizationPipeline
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Authorizes QuickPlay content with the video platform: the app's platform token, then the content
 * authorization. Answers the listener set last, on the main thread.
 */
class AuthorizationManager(context: Context, config: AuthorizationConfig) {

    /**
     * The user delegate overrides nothing, so the authorizer gets only UserAuthorizationDelegate's
     * defaults.
     */
    private val authorizer = PlatformAuthorizerImpl(
        context = context,
        platformAuthConfig = PlatformAuthConfig(config.clientId(), config.clientSecret(), config.tokenEndpoint(), config.heartbeatEndpoint()),
        userAuthorizationDelegate = object : UserAuthorizationDelegate {}
    )
    private val contentAuthorizer = ContentAuthorizer(config.contentAuthorizationEndpoint(), authorizer)
    /**
     * The IO dispatcher handles the network work; SupervisorJob keeps one failed launch from
     * cancelling the scope and later requests.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var listener: QuickplayAuthorizationManagerListener? = null

    fun setAuthListener(listener: QuickplayAuthorizationManagerListener?) {
        this.listener = listener
    }

    fun startAuthorization(contentId: String, contentType: String, catalogType: String, contentFormat: String) {
        // valueOf throws IllegalArgumentException for a name the enums lack. It does so on the
        // caller's thread, before anything is launched.
        val asset = PlatformAsset(
            mediaID = contentId,
            mediaType = MediaType.valueOf(contentFormat),
            consumptionType = ConsumptionType.valueOf(contentType),
            catalogType = catalogType
        )
        // The answer goes to the listener that asked; a later request's listener doesn't get it.
        val target = listener
        scope.launch {
            val result = contentAuthorizationPipeline(contentAuthorizer, null).process(asset)
            withContext(Dispatchers.Main) {
                // The check runs on the main thread and compares by identity. If setAuthListener
                // installed another listener or null in the meantime, the result is dropped.
                if (listener !== target) return@withContext
                when (result) {
                    is Result.Success -> target?.onAuthSuccess(result.value, contentType)
                    is Result.Failure -> {
                        // The innermost error is the platform's own answer.
                        val cause = generateSequence(result.value) { it.internalError }.last()
                        // This walks internalError to the end: error A wrapping B, which wraps
                        // nothing, yields A, B and uses B. If B has no errorMessage, A's text is
                        // sent with B's code.
                        target?.onAuthError(cause.errorMessage ?: result.value.toString(), cause.errorCode)
                    }
                }
            }
        }
    }

    fun getAuthorizer(): PlatformAuthorizer = authorizer
}
