/*
 * Lets OkHttp retry a call that fails with a socket timeout or an unknown host. It makes up to
 * maxRetryCount extra attempts and sleeps between them with a delay that grows linearly. Any other
 * exception, or a failure once the retries are used up, is rethrown to the caller.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.defaultLogger
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.Response

internal class RetryInterceptor(
    private val maxRetryCount: Int,
    private val baseRetryDelayMillis: Long
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var retryAttempt = 0
        while (true) {
            try {
                // Each retry resends the same request object from the chain.
                return chain.proceed(chain.request())
            } catch (e: Exception) {
                defaultLogger.trace { "Exception thrown $e " }
                // With maxRetryCount 3, the request is tried at most 4 times.
                if (isRetryableException(e) && retryAttempt < maxRetryCount) {
                    retryAttempt++
                    val delayMillis = calculateRetryDelay(retryAttempt)
                    // Sleeps on the calling thread, so the call stays blocked for the whole delay.
                    Thread.sleep(delayMillis)
                    defaultLogger.trace { "Encountered network failure and retrying after $delayMillis milliseconds delay" }
                    continue
                }
                throw e
            }
        }
    }

    private fun isRetryableException(exception: Exception): Boolean {
        return exception is SocketTimeoutException || exception is UnknownHostException
    }

    // Linear backoff: the delay grows with each attempt.
    private fun calculateRetryDelay(retryAttempt: Int): Long {
        // With a base of 500 ms, attempts 1, 2 and 3 wait 500, 1000 and 1500 ms.
        return baseRetryDelayMillis * retryAttempt
    }

}
