/*
 * Logs each OkHttp exchange through AccessLogger by reading the request body first, timing
 * chain.proceed, then logging the status code, duration and the opening bytes of the response
 * body. A transport IOException is logged as FAILED with the request body and rethrown. Every
 * logging step runs inside runCatching, so its errors are dropped.
 */
package app.logging

import app.net.AccessLogger
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Writes every HTTP exchange to the [AccessLogger] file: status, duration, request body and the
 * start of the response body. A failed write never fails the call.
 */
class InteractionLoggingInterceptor(
    private val logger: AccessLogger,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Null when there is no body or copying it fails.
        val requestBody = request.body?.let { body ->
            runCatching { Buffer().also { body.writeTo(it) }.readUtf8() }.getOrNull()
        }
        val startNs = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            runCatching {
                logger.appendExchange(request, "FAILED", "${e::class.java.simpleName}: ${e.message} | req=$requestBody")
            }
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        // peekBody reads a copy of at most 4096 bytes, so the caller still gets the full, unread
        // body.
        val responseBody = runCatching { response.peekBody(MAX_LOGGED_BODY_BYTES).string() }.getOrNull()
        runCatching {
            logger.appendExchange(request, response.code.toString(), "${tookMs}ms | req=$requestBody | resp=$responseBody")
        }
        return response
    }

    private companion object {
        const val MAX_LOGGED_BODY_BYTES = 4096L
    }
}
