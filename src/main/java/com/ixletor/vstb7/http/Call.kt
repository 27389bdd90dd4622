/*
 * Declares the contract for one HTTP exchange: a fixed request, a response that may be absent, and
 * three ways to run it (blocking, callback or coroutine), plus cancel. Call.Factory creates calls
 * in three ways: from reflective Types, from Kotlin classes with a builder lambda, or from an
 * already built Request. In each case the type arguments fix the request and response body types
 * from start to end.
 */
package com.ixletor.vstb7.http

import java.lang.reflect.Type
import kotlin.DeprecationLevel
import kotlin.reflect.KClass

/**
 * Represents a call made from a http client
 */
interface Call<RequestBody, ResponseBody> : Cloneable {
    val request: Request<RequestBody>

    /**
     * Nullable, so code reading it must handle a call that has no response to show.
     */
    val response: Response<out ResponseBody>?

    /**
     * Sends request synchronously.
     */
    @Throws(CallInterruptedException::class, ResponseDeserializationException::class)
    fun execute(): ResponseBody

    /**
     * Sends request asynchronously.
     */
    fun enqueue(responseCallback: Callback<RequestBody, ResponseBody>)

    /**
     * Cancels the request, if possible.
     */
    fun cancel()

    /**
     * Sends request and suspends until the response body is available.
     */
    suspend fun await(): ResponseBody

    /**
     * Two overloads hand the caller a Request.Builder to fill in, while the third takes a finished
     * Request; the reified callWith extension routes to the KClass builder overload.
     */
    interface Factory {
        /**
         * Takes java.lang.reflect.Type, so parameterized body types such as lists can be
         * described, which a KClass cannot carry.
         */
        fun <ReqBody, ResBody> callWith(
            requestSerializationType: Type,
            responseDeSerializationType: Type,
            build: (Request.Builder<ReqBody>) -> Unit
        ): Call<ReqBody, ResBody>

        /**
         * use [httpClient.callWith] alternative extension function
         */
        @Deprecated(
            message = "Not for external Use. Please use http.callWith extension function",
            replaceWith = ReplaceWith(
                "this.callWith<ReqBody,ResBody>(build)",
                "com.ixletor.vstb7.http.callWith"
            ),
            level = DeprecationLevel.WARNING
        )
        fun <ReqBody : Any, ResBody : Any> callWith(
            requestSerializationClass: KClass<ReqBody>,
            responseDeSerializationClass: KClass<ResBody>,
            build: (Request.Builder<ReqBody>) -> Unit
        ): Call<ReqBody, ResBody>

        /**
         * Takes a ready Request instead of a builder lambda; buildWith can copy such a Request
         * into a builder.
         */
        fun <ReqBody : Any, ResBody : Any> callWith(
            requestSerializationClass: KClass<ReqBody>,
            responseDeSerializationClass: KClass<ResBody>,
            request: Request<ReqBody>
        ): Call<ReqBody, ResBody>
    }
}
