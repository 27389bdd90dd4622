/*
 * Contract for getting an OAuth2 access token, either as a suspending call or through a callback.
 */
package com.ixletor.vstb7.platform.oauth2

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * The platform's OAuth2 token endpoint: an access token for the app's client id and secret.
 */
interface OAuthService {
    suspend fun authorize(id: String, secret: String): Result<AuthorizationData, Error>

    /**
     * Returns the call, so the caller keeps hold of it while the callback waits.
     */
    fun authorize(id: String, secret: String, callback: Callback<AuthorizationData, Error>): Call<*, *>
}
