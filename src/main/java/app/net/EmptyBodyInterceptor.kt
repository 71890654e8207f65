/*
 * Passes unsuccessful responses through untouched. When a successful response's body turns out
 * empty, it is swapped for a synthetic 200 JSON error reply. A declared Content-Length of 0 is
 * trusted first; otherwise the body is peeked to decide.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException

/**
 * Replaces empty successful replies with a fixed JSON error body.
 *
 * Uses [Response.peekBody] to inspect the payload without consuming the real body, then
 * closes the original before building the JSON body.
 */
class EmptyBodyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) return response

        if (response.header("Content-Length") == "0") {
            response.close()
            return buildJsonResponse(response)
        }

        // peekBody(1) copies at most one byte, so the peeked length is 0 for an empty body and 1
        // otherwise, and the real body stays unread for the caller.
        val peeked = response.peekBody(1)
        val declared = peeked.contentLength()
        if (declared != 0L) {
            if (declared > Int.MAX_VALUE) {
                throw IOException("Cannot buffer entire body for content length: $declared")
            }
            val bytes = peeked.source().use { it.readByteArray() }
            if (declared != -1L && declared != bytes.size.toLong()) {
                throw IOException(
                    "Content-Length ($declared) and stream length (${bytes.size}) disagree",
                )
            }
            // At least one byte was found, so the original response is returned with its body
            // intact.
            if (bytes.isNotEmpty()) return response
        }

        // The original is closed to release its body and connection; buildJsonResponse still
        // copies its request, protocol and headers.
        response.close()
        return buildJsonResponse(response)
    }

    private fun buildJsonResponse(original: Response): Response {
        // code -2 with ok false marks the reply as an error at the application level, even though
        // the HTTP code is set to 200.
        val json = """{"code":-2,"msg":"服务响应异常，请稍后重试","data":null,"ok":false}"""
        val body = json.toResponseBody(JSON_MEDIA_TYPE)
        // newBuilder keeps the original headers, so Content-Type and Content-Length are overridden
        // to describe the new body rather than the empty one.
        return original.newBuilder()
            .code(200)
            .message("Empty Body")
            .body(body)
            .header("Content-Type", "application/json; charset=utf-8")
            .header("Content-Length", json.toByteArray(Charsets.UTF_8).size.toString())
            .build()
    }

    companion object {
        @JvmField
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
