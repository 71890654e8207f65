/*
 * Builds one diagnostic line for a failed network call, cut to 500 characters. For an
 * HttpException it reads the request's method, URL and Authorization header from the raw response
 * and summarizes the header token next to the locally held token. It also tries to read a business
 * code and message from the error body, first as {code,msg} and then as SpringErrorBody. Any other
 * exception becomes its class name plus a shortened message. summarizeToken is public and shows
 * only the length plus the first 8 and last 4 characters.
 */
package com.valvivio.novuto.core.network

import com.valvivio.novuto.core.network.dto.SpringErrorBody
import retrofit2.HttpException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * HTTP 失败的**诊断文本**生成器（纯函数，无副作用）。
 *
 * 本类只产出**自由文本诊断**，不做业务决策。
 * token 摘要走 [summarizeToken]。
 */
internal object HttpFailureDiagnostics {

    /** 容错 JSON：未知字段忽略。 */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Spring/业务错误体（JSON `{code?, msg?}`），用于把业务语义写进诊断文本。
     */
    @Serializable
    private data class ErrorBodyFields(val code: Int? = null, val msg: String? = null)

    /**
     * 生成诊断文本，[networkContext] 在前，整体截断到 500 字。响应体解析失败时安静吞掉。
     *
     * - HTTP 失败：`HTTP <状态码> ... | authHeader=... | localToken=... | bizCode=<int> bizMsg=<≤80字>`
     * - body 空/非 JSON 或解不出字段：`bizBody=unparsed`
     * - 其他异常：`<类名>:<≤120字消息>`
     */
    fun describe(e: Exception, localToken: String?, networkContext: String?): String {
        val errPart = when (e) {
            is HttpException -> {
                val rawResponse = e.response()?.raw()
                val request = rawResponse?.request
                // When there is no raw response, method and URL fall back to these placeholders
                // rather than failing.
                val method = request?.method ?: "unknown"
                val url = request?.url ?: "?"
                val authHeader = request?.header("Authorization")
                val authDiag = when {
                    authHeader.isNullOrBlank() -> "authHeader=absent"
                    authHeader.startsWith("Bearer ", ignoreCase = true) ->
                        "authHeader=Bearer(${summarizeToken(authHeader.removePrefix("Bearer ").trim())})"
                    else -> "authHeader=present(non-Bearer)"
                }
                // 业务字段：先按 {code,msg} 解析，失败再按 SpringErrorBody 解析，都失败则为 null。
                val bodyText = e.response()?.errorBody()?.string()
                // If {code,msg} decoding succeeds with both fields null, for example on {"foo":1},
                // that empty result is kept and the SpringErrorBody fallback is not tried.
                val fields = if (bodyText.isNullOrBlank()) null else runCatching {
                    json.decodeFromString<ErrorBodyFields>(bodyText)
                }.getOrNull() ?: runCatching {
                    // The SpringErrorBody fallback keeps only msg, so it never produces a bizCode.
                    json.decodeFromString<SpringErrorBody>(bodyText).let { ErrorBodyFields(msg = it.msg) }
                }.getOrNull()
                // An empty result becomes bizBody=unparsed, which covers a missing body, a body
                // that cannot be parsed and a body with neither field set.
                val biz = buildString {
                    fields?.code?.let { append("bizCode=").append(it) }
                    fields?.msg?.takeIf { it.isNotBlank() }?.let {
                        // The space is added only after a bizCode, giving for example "bizCode=401
                        // bizMsg=expired".
                        if (isNotEmpty()) append(' ')
                        // ≤80 字
                        append("bizMsg=").append(it.take(80))
                    }
                }.ifBlank { "bizBody=unparsed" }
                // localToken=（本地 token）与 authHeader=（请求实际携带）对照。
                val localDiag = "localToken=${summarizeToken(localToken)}"
                "HTTP ${e.code()} $url $method | $authDiag | $localDiag | $biz"
            }
            else -> "${e::class.simpleName}:${e.message?.take(120).orEmpty()}"
        }
        // networkContext 排在最前面
        return listOf(networkContext, errPart).joinToString(" | ").take(500)
    }

    /** token 摘要：不 log 明文，只留 len + 头尾几位。空串→"absent"。 */
    fun summarizeToken(token: String?): String {
        // Trimming first means a token of only whitespace is reported as absent.
        val t = token?.trim().orEmpty()
        if (t.isEmpty()) return "absent"
        // A 16-character "abcdefghijklmnop" becomes "abcdefgh…mnop|len=16". Tokens of 8 characters
        // or fewer show only their length.
        return if (t.length <= 8) "len=${t.length}" else "${t.take(8)}…${t.takeLast(4)}|len=${t.length}"
    }
}
