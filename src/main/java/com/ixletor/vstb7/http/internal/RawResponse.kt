/*
 * Exposes an OkHttp response body through the library's ResponseBody interface and substitutes
 * empty values when OkHttp has no body. bytes() reads the body once and caches the array.
 * byteStream() reads the underlying body directly and does not see that cache.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.ResponseBody
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.text.Charsets

internal class RawResponse(private val internalResponse: okhttp3.Response): ResponseBody {

    private var byteArray: ByteArray? = null

    override fun byteStream(): InputStream {
        return internalResponse.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
    }

    override fun bytes(): ByteArray {
        if (byteArray == null) {
            byteArray = internalResponse.body?.bytes() ?: ByteArray(0)
        }
        return byteArray!!
    }

    override fun contentLength(): Long {
        // -1 means the length is unknown, either because there is no body or because OkHttp
        // reports none.
        return internalResponse.body?.contentLength() ?: -1
    }

    override fun contentType(): String {
        // With no body or no content type, this returns the text "null" rather than a null value.
        return internalResponse.body?.contentType().toString()
    }

    override fun toString(): String {
        val contentType = "contentType= ${contentType()}, "
        val contentLength = "contentLength= ${contentLength()}, "
        // Calling bytes() here consumes the OkHttp body, so later stream reads find it already
        // read.
        val body = "body= ${String(bytes(), Charsets.UTF_8)} "
        return "{$contentType$contentLength$body}"
    }
}
