/*
 * Wraps one OkHttp call as the library's Call and turns OkHttp responses and IO failures into the
 * library's body and exception types. The blocking execute and the callback-based enqueue handle a
 * response the same way: log whether it came from cache, wrap it in OkHttpResponseAdapter with the
 * stored response type, store it in privateResponse, and warn if the body's class differs. await
 * is built on enqueue, bridging its callback to a cancellable coroutine. privateResponse is the
 * only mutable state and is exposed through response.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals

import java.io.IOException
import java.lang.reflect.Type

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass

internal class OkHttpCallAdapter<ReqBody, ResBody : Any>(
    private val call: okhttp3.Call,
    override val request: OkHttpRequestAdapter<ReqBody>,
    private val responseType: Type
) : Call<ReqBody, ResBody> {

    /**
     * Passes the KClass's Java class as the Type, so class-based and generic Type-based callers
     * share the primary constructor.
     */
    internal constructor(
        okHttpCall: okhttp3.Call,
        request: OkHttpRequestAdapter<ReqBody>,
        responseClass: KClass<ResBody>
    ) : this(okHttpCall, request, responseClass.java)

    /**
     * Null until a response arrives. After a ResponseDeserializationException it falls back to an
     * OkHttpNoBodyResponseAdapter built from the raw OkHttp response.
     */
    private var privateResponse: Response<out ResBody>? = null

    override val response: Response<out ResBody>?
        get() = privateResponse

    override fun cancel() {
        this.call.cancel()
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // A successful clone is a shallow field copy, so it shares the same okhttp3.Call and the
        // current privateResponse.
        return super.clone()
    }

    override fun enqueue(responseCallback: Callback<ReqBody, ResBody>) {
        this.call.enqueue(object :
            okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                // OkHttp reports connection errors, timeouts and cancellation as IOException, and
                // each reaches the callback as a CallInterruptedException with that cause.
                responseCallback.onFailure(this@OkHttpCallAdapter, CallInterruptedException("Call failed with an exception", e))
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                try {
                    logResponseOrigin(response)
                    val adaptedResponse = OkHttpResponseAdapter<ResBody>(response, responseType)
                    // Stored before validation and before the callback runs, so a callback can
                    // already read response.
                    privateResponse = adaptedResponse
                    validateResponse()
                    // Any status from 200 to 399 counts as success. For example, a 404 goes to
                    // OkHttpErrorHandler, which parses the body into a CallInterruptedException or
                    // a ResponseDeserializationException.
                    if (adaptedResponse.code in 200..399) {
                        responseCallback.onResponse(this@OkHttpCallAdapter, adaptedResponse.body)
                    }
                    else {
                        responseCallback.onFailure(this@OkHttpCallAdapter, OkHttpErrorHandler().errorResponseConversion(adaptedResponse.body))
                    }
                }
                catch (responseDeserializationException: ResponseDeserializationException) {
                    // Still null only when building the adapter itself threw, so a body-less
                    // wrapper keeps the raw response available.
                    if (privateResponse == null) {
                        privateResponse = OkHttpNoBodyResponseAdapter(response)
                    }
                    responseCallback.onFailure(this@OkHttpCallAdapter, responseDeserializationException)
                }
            }
        })
    }

    @Throws(CallInterruptedException::class, ResponseDeserializationException::class)
    override fun execute(): ResBody {
        // Blocks the calling thread until OkHttp returns or fails.
        val okHttpResponse = try {
            call.execute()
        }
        catch (exception: IOException) {
            throw CallInterruptedException("Call failed with an exception", exception)
        }
        try {
            logResponseOrigin(okHttpResponse)
            val adaptedResponse = OkHttpResponseAdapter<ResBody>(okHttpResponse, responseType)
            privateResponse = adaptedResponse
            validateResponse()
            // Unlike enqueue, execute returns the body for any status code and does not consult
            // OkHttpErrorHandler.
            return adaptedResponse.body
        }
        finally {
            // Runs on both return and throw. privateResponse is replaced only if the adapter
            // constructor failed.
            if (privateResponse == null) {
                privateResponse = OkHttpNoBodyResponseAdapter(okHttpResponse)
            }
        }
    }

    override suspend fun await(): ResBody {
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            enqueue(object : Callback<ReqBody, ResBody> {
                override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody) {
                    continuation.resume(response)
                }

                override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                    continuation.resumeWithException(exception)
                }
            })
        }
    }

    private fun logResponseOrigin(okHttpResponse: okhttp3.Response){
        if(okHttpResponse.cacheResponse != null) {
            FoundationInternals.getLogger().info { "Response is retrieved from cache!" }
        }
        else {
            FoundationInternals.getLogger().info { "Response is retrieved from network!" }
        }
    }
    private fun validateResponse(){
        // Only an exact Class match passes. A subclass body, or a parameterized responseType such
        // as a List type, triggers the warning. A null body never warns.
        if((privateResponse?.body?.javaClass != responseType) && (privateResponse?.body != null)){
            FoundationInternals.getLogger().warn { "Obtained Response doesn't match with Expected Response!" }
        }
    }
}
