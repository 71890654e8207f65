/*
 * Lets each request run first, then handles 401 or 424 replies from non-auth endpoints by
 * refreshing the session and replaying the request once. The access token is read before the call,
 * so that after a failed refresh a changed token shows another request refreshed meanwhile.
 * refreshLock puts refreshes inside this instance in a queue: concurrent failures wait, and each
 * in turn runs tryRefreshBlocking.
 */
package app.net

import app.session.SessionExpiredNotifier
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * On HTTP 401 or 424 a blocking refresh is attempted under a lock. If it fails but a parallel
 * request already obtained a newer access token, the call is retried with that token; otherwise
 * the session is reported as expired (see [SessionExpiredNotifier]).
 *
 * Retried requests carry a [RetriedRequestTag] so they are not refreshed again.
 */
class SessionRefreshInterceptor(
    private val sessionBridge: AuthBridge,
    private val sessionExpiredNotifier: SessionExpiredNotifier,
) : Interceptor {
    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Must be read before proceed, because a token read after the call would already include a
        // peer's refresh and hide it.
        val tokenBeforeRefresh = sessionBridge.currentAccessToken()
        val response = chain.proceed(request)
        // A retried request's response is returned as it is, even if it is 401 again, so a request
        // is never refreshed twice.
        if (request.tag(RetriedRequestTag::class.java) != null) return response

        if (shouldSkipRefresh(request)) return response
        // Any other status, including other errors, passes straight through.
        if (response.code != 401 && response.code != 424) return response

        synchronized(refreshLock) {
            val refreshOk = sessionBridge.tryRefreshBlocking()
            if (refreshOk) {
                // The failed response is closed before the retry to free its body and connection.
                response.close()
                return retryWithCurrentToken(chain, request)
            }
            val tokenAfterRefresh = sessionBridge.currentAccessToken()
            // For example, a token of "A" before and "B" after triggers a retry with "B", while
            // "A" again, or a null or blank token, goes on to expiry.
            val peerRefreshed = !tokenAfterRefresh.isNullOrBlank() &&
                tokenAfterRefresh != tokenBeforeRefresh
            if (peerRefreshed) {
                response.close()
                return retryWithCurrentToken(chain, request)
            }
            // The caller still gets the original 401 or 424 response, which is left open.
            sessionExpiredNotifier.notifyExpired()
            return response
        }
    }

    private fun retryWithCurrentToken(chain: Interceptor.Chain, request: Request): Response {
        val retryToken = sessionBridge.currentAccessToken()
        val retryRequest = request.newBuilder().apply {
            tag(RetriedRequestTag::class.java, RetriedRequestTag)
            // With no current token, the retry drops the Authorization header instead of resending
            // the stale one.
            if (!retryToken.isNullOrBlank()) header("Authorization", "Bearer $retryToken")
            else removeHeader("Authorization")
        }.build()
        return chain.proceed(retryRequest)
    }

    private fun shouldSkipRefresh(request: Request): Boolean {
        val path = request.url.encodedPath
        // The same substring and prefix matching as AuthTokenInterceptor, so this list of auth
        // endpoints must be kept in step with that one.
        val authIdx = path.indexOf("/api/user/auth/")
        if (authIdx >= 0) {
            val authPath = path.substring(authIdx + "/api/user/auth/".length)
            if (
                authPath.startsWith("token/refresh") ||
                authPath.startsWith("sms/code") ||
                authPath.startsWith("sms/login") ||
                authPath.startsWith("pwd/login") ||
                authPath.startsWith("pwd/reset") ||
                authPath.startsWith("email/code") ||
                authPath.startsWith("email/login") ||
                authPath.startsWith("wx/login") ||
                authPath.startsWith("wechat/login")
            ) {
                return true
            }
        }
        return false
    }
}
