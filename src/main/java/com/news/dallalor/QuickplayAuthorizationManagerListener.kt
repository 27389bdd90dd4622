/*
 * Receives AuthorizationManager's answer on the main thread: either the content token with the
 * request's contentType, or the innermost error's message and code.
 */
package com.news.dallalor

import com.ixletor.vstb7.platform.model.ContentAuthorizationToken

interface QuickplayAuthorizationManagerListener {
    fun onAuthSuccess(contentToken: ContentAuthorizationToken, contentType: String)

    fun onAuthError(error: String, errorCode: Int)
}
