/*
 * Fetches an OAuth2 access token over HTTP. tokenCall builds a POST to the token endpoint, and the
 * two authorize variants run it: one suspends until a Result arrives, the other enqueues the call
 * and completes the callback.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import android.util.Base64
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.FormRequestBody
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.http.defaultHttpClient
import com.ixletor.vstb7.http.errorCategory
import com.ixletor.vstb7.platform.HTTP_HEADER_AUTHORIZATION_KEY
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.platform.toBasicAuthorizationHeader

/**
 * Client-credentials grant: the id and secret go in a Basic authorization header.
 */
internal class OAuthServiceImpl(
    private val tokenEndPoint: String,
    private val httpClient: HttpClient = defaultHttpClient
) : OAuthService {

    /**
     * Builds a fresh call for each authorize, so no call is shared between requests.
     */
    private fun tokenCall(id: String, secret: String): Call<FormRequestBody, AuthorizationData> =
        httpClient.callWith {
            // The id and secret are joined by a colon, and NO_WRAP keeps the Base64 text on one
            // line, as a header value needs.
            val credentials = Base64.encodeToString("$id:$secret".toByteArray(), Base64.NO_WRAP)
            it.url(tokenEndPoint)
            it.header(HTTP_HEADER_AUTHORIZATION_KEY, credentials.toBasicAuthorizationHeader())
            // The form body asks for the client_credentials grant.
            it.post(FormRequestBody(listOf("grant_type" to "client_credentials")))
        }

    override suspend fun authorize(id: String, secret: String): Result<AuthorizationData, Error> =
        tokenCall(id, secret).awaitPlatformResult()

    override fun authorize(id: String, secret: String, callback: Callback<AuthorizationData, Error>): Call<*, *> =
        tokenCall(id, secret).also {
            it.enqueue(object : com.ixletor.vstb7.http.Callback<FormRequestBody, AuthorizationData> {
                override fun onResponse(call: Call<FormRequestBody, AuthorizationData>, response: AuthorizationData) =
                    callback.complete(response, null)

                // An interrupted call carries its own Error, which is passed on as is; any other
                // failure becomes an Error built from its category and message.
                override fun onFailure(call: Call<FormRequestBody, AuthorizationData>, exception: HttpClientException) =
                    callback.complete(
                        null,
                        (exception as? CallInterruptedException)?.error ?: Error(exception.errorCategory(), exception.message)
                    )
            })
        }
}
