/*
 * OkHttp interceptor that stamps each outgoing request with an Accept-Language header, taking its
 * value from SharedUtils.getAppLanguage for the stored context.
 */
package app.net

import android.content.Context
import app.support.SharedUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the "Accept-Language" request header.
 */
class AcceptLanguageInterceptor(
    private val appContext: Context,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val language = SharedUtils.getAppLanguage(appContext)
        // header() replaces any Accept-Language value already on the request instead of adding a
        // second one.
        val req = chain.request().newBuilder()
            .header("Accept-Language", language)
            .build()
        return chain.proceed(req)
    }

    companion object
}
