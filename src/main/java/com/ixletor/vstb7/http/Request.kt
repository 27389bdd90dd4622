/*
 * Describes an HTTP request and its fluent builder; each builder method returns the builder so
 * steps chain, and build yields the finished request.
 */
package com.ixletor.vstb7.http

import java.net.URL

/**
 * A request a [Call] sends: where, how, with which headers and body.
 */
interface Request<RequestBody> {
    val url: URL
    val method: String
    val headers: Map<String, String>
    val body: RequestBody?

    interface Builder<ReqBody> {
        fun delete(body: ReqBody?): Builder<ReqBody>
        fun get(): Builder<ReqBody>
        fun head(): Builder<ReqBody>
        fun header(name: String, value: String): Builder<ReqBody>
        fun headers(headers: Map<String, String>): Builder<ReqBody>
        fun pathSegment(path: String): Builder<ReqBody>
        fun post(body: ReqBody): Builder<ReqBody>
        fun put(body: ReqBody): Builder<ReqBody>
        fun url(url: String): Builder<ReqBody>
        // alreadyEncoded tells the builder the value is URL-encoded already; it defaults to false.
        fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean = false): Builder<ReqBody>
        // The same flag applies to every entry of params.
        fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean = false): Builder<ReqBody>
        fun build(): Request<ReqBody>
    }
}
