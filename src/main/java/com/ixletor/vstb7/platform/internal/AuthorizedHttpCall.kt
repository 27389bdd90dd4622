/*
 * Wraps a prepared call so it goes out with a bearer token: each send asks the authorizer for a
 * token, rebuilds the original request on a new call with an Authorization header, and sends that
 * one instead. request, response and cancel follow whichever call was sent last, starting with the
 * wrapped call.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.platform.HTTP_HEADER_AUTHORIZATION_KEY
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.toBearerAuthorizationHeader
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking

/**
 * Sends [call] again with the bearer token of [authorizer], fetching the token first when needed.
 */
class AuthorizedHttpCall<ReqBody, ResBody>(
    private val authorizer: PlatformAuthorizer,
    private val httpClient: HttpClient,
    private val requestType: Type,
    private val responseType: Type,
    private val call: Call<ReqBody, ResBody>
) : Call<ReqBody, ResBody> {

    /**
     * Takes Kotlin classes and passes on their Java classes as the request and response types.
     */
    constructor(
        authorizer: PlatformAuthorizer,
        httpClient: HttpClient,
        requestType: KClass<*>,
        responseType: KClass<*>,
        call: Call<ReqBody, ResBody>
    ) : this(authorizer, httpClient, requestType.java, responseType.java, call)

    /**
     * Replaced on every send, so cancel and response reach the call that actually went out.
     */
    private var sent: Call<ReqBody, ResBody> = call

    override val request: Request<ReqBody> get() = sent.request

    override val response: Response<out ResBody>? get() = sent.response

    private fun authorizedCall(accessToken: String): Call<ReqBody, ResBody> =
        httpClient.callWith<ReqBody, ResBody>(requestType, responseType) {
            // Copies the wrapped call's request, not the last sent one, so each send starts from
            // the original request before the token header is added.
            it.buildWith(call.request)
            it.header(HTTP_HEADER_AUTHORIZATION_KEY, accessToken.toBearerAuthorizationHeader())
        }.also { sent = it }

    /**
     * A token failure becomes a CallInterruptedException carrying the authorizer's Error and its
     * message; no HTTP request is made then.
     */
    override suspend fun await(): ResBody =
        when (val authorization = authorizer.ensureAuthorization()) {
            is Result.Failure -> throw CallInterruptedException(authorization.value.errorMessage, null, authorization.value)
            is Result.Success -> authorizedCall(authorization.value.accessToken).await()
        }

    /**
     * Blocks the calling thread until both the token fetch and the call finish.
     */
    override fun execute(): ResBody = runBlocking { await() }

    override fun enqueue(responseCallback: Callback<ReqBody, ResBody>) {
        authorizer.ensureAuthorization { authData, error ->
            if (authData != null) {
                authorizedCall(authData.accessToken).enqueue(object : Callback<ReqBody, ResBody> {
                    // Replies are handed on with this wrapper as the call, so callers only ever
                    // see the wrapper.
                    override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) =
                        responseCallback.onResponse(this@AuthorizedHttpCall, response)

                    override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) =
                        responseCallback.onFailure(this@AuthorizedHttpCall, exception)
                })
            } else {
                // error can be null here too, which gives an exception with neither message nor
                // Error.
                responseCallback.onFailure(this, CallInterruptedException(error?.errorMessage, null, error))
            }
        }
    }

    override fun cancel() {
        sent.cancel()
    }

    override fun clone(): Any = super.clone()
}
