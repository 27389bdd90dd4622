/*
 * Token response of the OAuth2 endpoint, read and stored with Moshi.
 */
package com.ixletor.vstb7.platform.oauth2.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorizationData(
    val accessToken: String,
    val tokenExpiresInSeconds: Int = 0,
    val tokenType: String,
    val scope: String? = null
) {
    /**
     * EMPTY leaves expiry at its default of 0 and scope null.
     */
    companion object {
        /** No token: what a disposed token is stored as. */
        val EMPTY = AuthorizationData(accessToken = "", tokenType = "")
    }
}
