/*
 * Turns the body of a response outside 200 to 399 into an HttpClientException. Body text
 * containing "header" anywhere is parsed as an EdgeServiceError; any other text is parsed as an
 * EdgeServiceProxyError. A parsed error becomes a CallInterruptedException carrying an Error. A
 * null parse becomes a ResponseDeserializationException, and so does any Exception thrown while
 * parsing, so callers receive the exception as a value rather than having it thrown.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.EdgeServiceError
import com.ixletor.vstb7.http.EdgeServiceProxyError
import com.ixletor.vstb7.http.ErrorDetail
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.squareup.moshi.JsonAdapter

internal class OkHttpErrorHandler {

    internal fun errorResponseConversion(response: Any) : HttpClientException{

        // Kotlin's String(ByteArray) decodes UTF-8. Other body types fall back to toString(),
        // which yields JSON only if the body's own toString produces it.
        val responseString = when (response) {
            is ByteArray -> String(response)
            else -> response.toString()
        }
        return try {
            // A plain substring test, so any text containing "header" takes this branch, even as
            // part of a message.
            if (responseString.contains("header")) {
                val moshiAdapter: JsonAdapter<EdgeServiceError> = getMoshi().adapter(EdgeServiceError::class.java)
                val edgeServiceError: EdgeServiceError? = moshiAdapter.fromJson(responseString)

                if (edgeServiceError != null && edgeServiceError.header != null) {
                    val message: String? = edgeServiceError.header.message
                    var error: Error? = null
                    // Only the first entry of errors is used; the rest are dropped.
                    if (edgeServiceError.header.errors != null && edgeServiceError.header.errors.isNotEmpty()){
                        val edgeServiceErrorDetails: ErrorDetail = edgeServiceError.header.errors[0]
                        val description: String? = edgeServiceErrorDetails.description
                        // A null or non-numeric code makes parseInt throw a NumberFormatException.
                        // The catch below turns it into a ResponseDeserializationException with
                        // that exception's message.
                        error = Error(Integer.parseInt(edgeServiceErrorDetails.code), description)
                    }
                     // message may be null, and error stays null when errors is missing or empty.
                     CallInterruptedException(message, null, error)
                }
                else {
                    ResponseDeserializationException("Failed to deserialize Edge Service Response: $responseString")
                }
            }
            else {
                val moshiAdapter: JsonAdapter<EdgeServiceProxyError> = getMoshi().adapter(EdgeServiceProxyError::class.java)
                val edgeServiceProxyError: EdgeServiceProxyError? = moshiAdapter.fromJson(responseString)

                if (edgeServiceProxyError != null) {
                    val title: String? = edgeServiceProxyError.code
                    val message: String? = edgeServiceProxyError.message
                    val error = Error(edgeServiceProxyError.errorCode, message)
                    CallInterruptedException(title, null, error)
                }
                else {
                    ResponseDeserializationException("Failed to deserialize Edge Service Response: $responseString")
                }
            }
        }
        catch (exception: Exception) {
            // The parser's own message is preferred, so malformed JSON reports Moshi's error text,
            // and the response text appears only when that message is null.
            ResponseDeserializationException(exception.message ?: "Failed to deserialize Edge Service Response: $responseString")
        }
    }
}
