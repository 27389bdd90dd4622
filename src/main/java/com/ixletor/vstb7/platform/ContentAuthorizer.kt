/*
 * Authorizes playback of one asset per call: it makes sure a platform token is available, then
 * POSTs the asset to the configured endpoint through an authorized call and turns the reply into a
 * Result.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.defaultHttpClient
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.PlatformAsset

/**
 * Asks the platform's content authorization endpoint whether an asset may be played, with the
 * bearer token of [platformAuthorizer], and where to play it from.
 */
class ContentAuthorizer(
    private val endPoint: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private val httpClient: HttpClient = defaultHttpClient
) {
    suspend fun authorizePlayback(
        platformAsset: PlatformAsset,
        headers: Map<String, String>? = null
    ): Result<ContentAuthorizationToken, Error> {
        // A failed token request is answered as it is, before any authorization call.
        val authorization = platformAuthorizer.ensureAuthorization()
        // The failure is rewrapped because the Result types differ; the Error object itself passes
        // through unchanged.
        if (authorization is Result.Failure) return Result.Failure(authorization.value)

        return httpClient.singleDataAuthorizedCallWith<PlatformAsset, ContentAuthorizationToken?>(platformAuthorizer) {
            url(endPoint)
            // Caller headers are applied only when given; null leaves the request with just what
            // the builder sets.
            headers?.let { headers(it) }
            post(platformAsset)
        }.awaitPlatformResult().resolveServiceSingleDataResult()
    }
}
