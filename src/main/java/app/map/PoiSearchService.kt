/*
 * Runs a keyword POI search, with an optional city, as a cold Flow of DisconnectAction that does
 * nothing until it is collected. Blank input yields an empty SuccessResult without any request. A
 * missing API key yields a FailureResult. Otherwise PoiSearchTask does the request and is handed
 * this service, the trimmed query, the city and the key. Its SearchSuccess becomes a
 * SuccessResult. Its SearchFailure reason is matched against known error tokens and turned into a
 * readable FailureResult message.
 */
package app.map

import android.content.Context
import com.valvivio.novuto.BuildConfig
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * 高德 Web 服务关键字 + 城市 POI 搜索。
 * key 的类型必须是「Web 服务 API」而非 Android 平台 key。
 */
class PoiSearchService(ctx: Context) {
    /**
     * One HTTP client is kept for the life of the service, with 5-second connect and read
     * timeouts.
     */
    internal val client = OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()

    /**
     * The trailing flowOn moves this whole body to Dispatchers.IO, so the reflection lookup and
     * every emit run off the collector's thread.
     */
    fun search(keyword: String, city: String? = null): Flow<DisconnectAction> = flow<DisconnectAction> {
        // Surrounding whitespace is dropped, so "  cafe " is searched as "cafe", and an all-space
        // keyword counts as empty.
        val q = keyword.trim()
        if (q.isEmpty()) {
            emit(SuccessResult(emptyList()))
            return@flow
        }
        // 通过反射读取，字段不存在或不是字符串时回退为空 key
        val key = try {
            BuildConfig::class.java.getField("AMAP_SEARCH_API_KEY").get(null) as? String
        } catch (e: Exception) {
            null
        } ?: ""
        // A key made only of whitespace is rejected here as well.
        if (key.isBlank()) {
            emit(FailureResult("Web 服务 API key 未配置。请在 local.properties 添加 novuto.amap.search.api.key=你的key，然后在 lbs.amap.com 申请「Web 服务 API」类型的 key"))
            return@flow
        }
        val masked = key.take(8)
        "PoiSearchService: search '$q' (city=${city}), key=${masked}"

        // 在 IO 线程上发起请求
        val response = withContext(Dispatchers.IO) {
            PoiSearchTask(this@PoiSearchService, q, city, key).search()
        }

        when (response) {
            is SearchSuccess -> {
                emit(SuccessResult(response.data))
            }
            is SearchFailure -> {
                val reason = response.reason

                // Checks run top to bottom and the first contained token wins, so a reason holding
                // both INVALID_USER_KEY and QUOTA_OVER gets the invalid-key message. Unmatched
                // reasons are cut to their first 200 characters.
                val msg = when {
                    reason.contains("USERKEY_PLAT_NOMATCH") ->
                        "API key 类型不对（10009）。请确认 key 是「Web 服务 API」类型而非「Android 平台」类型"
                    reason.contains("INVALID_USER_KEY") ->
                        "API key 无效（10001）。请检查 key 是否被禁用或填写错误"
                    reason.contains("KEY_NOT_BIND") ->
                        "API key 未绑定（10004）。Web 服务 key 不需要绑包名/SHA1；如果是 Android 平台 key 则不能用在这里"
                    reason.contains("USER_DENY") ->
                        "用户未同意隐私政策（10010）"
                    reason.contains("QUOTA_OVER") ->
                        "API key 配额超限（10020）或未开通搜索服务"
                    // For this network case, the leading label and colon are stripped, so only the
                    // underlying error text follows the network prefix.
                    reason.contains("OkHttp 也失败") ->
                        "网络不通：${reason.removePrefix("OkHttp 也失败: ")}"
                    else -> "搜索失败：${reason.take(200)}"
                }
                emit(FailureResult(msg))
            }
        }
    }.flowOn(Dispatchers.IO)

    companion object
}
