/*
 * Adds a Bearer Authorization header to outgoing requests. Login, verification-code,
 * password-reset and token-refresh endpoints under /api/user/auth/ are the exception: they are
 * sent with any Authorization header removed. The token comes from DataModule.accessTokenOf on the
 * provider's tokenHolder, and a null or blank token leaves the request unchanged.
 */
package app.net

import com.valvivio.novuto.core.data.AuthTokenSourceImpl
import com.valvivio.novuto.core.data.DataModule
import okhttp3.Interceptor
import okhttp3.Response

class AuthTokenInterceptor(
    private val tokenProvider: ErrorContextProvider,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // indexOf matches the prefix anywhere in the path, and the startsWith checks below match
        // prefixes, so for example /v2/api/user/auth/sms/login2 also counts as a bypass path.
        val authIdx = path.indexOf("/api/user/auth/")
        if (authIdx >= 0) {
            val authPath = path.substring(authIdx + "/api/user/auth/".length)
            if (
                authPath.startsWith("sms/code") ||
                authPath.startsWith("sms/login") ||
                authPath.startsWith("pwd/login") ||
                authPath.startsWith("pwd/reset") ||
                authPath.startsWith("email/code") ||
                authPath.startsWith("email/login") ||
                authPath.startsWith("wx/login") ||
                authPath.startsWith("wechat/login") ||
                authPath.startsWith("token/refresh")
            ) {
                val bareRequest = request.newBuilder().removeHeader("Authorization").build()
                return chain.proceed(bareRequest)
            }
        }

        // The cast requires tokenProvider to be an AuthTokenSourceImpl; any other
        // ErrorContextProvider throws ClassCastException here.
        val token = DataModule.accessTokenOf((tokenProvider as AuthTokenSourceImpl).tokenHolder)
        if (token.isNullOrBlank()) return chain.proceed(request)

        val withToken = request.newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(withToken)
    }
}
