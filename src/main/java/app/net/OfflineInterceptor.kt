/*
 * Stops each request before it reaches the network, throwing OfflineException when the checker
 * reports no internet-capable network.
 */
package app.net

import okhttp3.Interceptor
import okhttp3.Response

class OfflineInterceptor(
    private val networkChecker: NetworkConnectivityChecker,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!networkChecker.isOnline()) throw OfflineException("请先连接网络")
        return chain.proceed(chain.request())
    }
}
