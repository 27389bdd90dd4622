/*
 * Helpers around Call and its builder: a coroutine wrapper that turns HttpClientException into a
 * Result, a copy of a Request into a Request.Builder, a reified callWith shortcut, and a numeric
 * category for each exception subtype.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.async.Result

suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitResult(): Result<ResBody, HttpClientException> {
    // Only HttpClientException becomes a Failure; any other exception from await propagates.
    return try {
        Result.Success(await())
    } catch (e: HttpClientException) {
        Result.Failure(e)
    }
}

const val INVALID_REQUEST_MSG = "Invalid request passed"

fun <ReqBody> Request.Builder<ReqBody>.buildWith(request: Request<ReqBody>) {
    //build the url
    url(request.url.toString())

    headers(request.headers)
    // PUT, POST and DELETE need a body and throw IllegalArgumentException without one; any other
    // method string matches no branch.
    when (request.method) {
        "GET" -> get()
        "HEAD" -> head()
        "PUT" -> put(request.body ?: throw IllegalArgumentException(INVALID_REQUEST_MSG))
        "POST" -> post(request.body ?: throw IllegalArgumentException(INVALID_REQUEST_MSG))
        "DELETE" -> delete(request.body ?: throw IllegalArgumentException(INVALID_REQUEST_MSG))
    }
}

/**
 * Instance extension
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> Call.Factory.callWith(
        noinline builder: (Request.Builder<ReqBody>) -> Unit
): Call<ReqBody, ResBody> = callWith<ReqBody, ResBody>(
        requestSerializationClass = ReqBody::class,
        responseDeSerializationClass = ResBody::class,
        build = builder
)

/**
 * With no else branch, a new HttpClientException subtype needs its own branch here.
 */
fun HttpClientException.errorCategory() : Int= when(this) {
    is CallInterruptedException -> 65536
    is ResponseDeserializationException -> 131072
}
