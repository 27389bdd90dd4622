/*
 * Defines the reply side of the HTTP layer: a typed response with status and headers, a raw body
 * for unread bytes, and a callback told of either a body or an HttpClientException.
 */
package com.ixletor.vstb7.http

import java.io.InputStream

/**
 * A server's reply. [body] is null when the reply could not be read as the expected type.
 */
interface Response<ResponseBody> {
    val body: ResponseBody?
    val code: Int
    val headers: Map<String, String>
    val message: String
    val isSuccessful: Boolean
}

/**
 * A body handed over unread, for callers that ask for the raw bytes.
 */
interface ResponseBody {
    fun byteStream(): InputStream
    fun bytes(): ByteArray
    fun contentLength(): Long
    fun contentType(): String
}

interface Callback<RequestBody, ResponseBody> {
    /**
     * onResponse gets the body alone; status and headers stay on the call's response.
     */
    fun onResponse(call: Call<RequestBody, ResponseBody>, response: ResponseBody)
    fun onFailure(call: Call<RequestBody, ResponseBody>, exception: HttpClientException)
}
