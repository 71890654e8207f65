/*
 * Answers web bridge calls by action name: "isOnline" reports connectivity, "request" sends a JSON
 * HTTP call, and "upload" sends a multipart POST carrying a base64 file. Both HTTP actions join
 * their path onto the service base URL. The payload is parsed once into a JSON object that every
 * branch reads. Both HTTP actions end in ExecuteRequest, which turns the response into a
 * BridgeResult holding status and body. "request" first passes through the coalescer and
 * dispatchCoroutine, while "upload" moves straight to the IO dispatcher; unknown actions get code
 * 101, and a missing or bad url or file field gets code 400.
 */
package app.bridge

import android.util.Base64
import app.net.NetworkConnectivityChecker
import app.webbridge.BridgeHandler
import com.valvivio.novuto.BuildConfig
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class NativeBridgeHandler(
    private val client: OkHttpClient,
    private val networkChecker: NetworkConnectivityChecker,
    private val requestCoalescer: RequestCoalescer
) : BridgeHandler {
    override suspend fun handle(action: String, payload: String): BridgeResult {
        // A blank payload counts as an empty object, so "isOnline" needs no payload; non-JSON text
        // or a JSON value that is not an object throws here.
        val root =
            if (payload.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(
                payload
            ).jsonObject
        return when (action) {
            "isOnline" -> BridgeResult(
                code = 0,
                data = JsonObject(mapOf("online" to JsonPrimitive(networkChecker.isOnline()))),
                message = "",
            )

            "request" -> {
                // A missing url becomes the empty string and fails the slash check below with 400.
                val path = root["url"]?.let { it.jsonPrimitive.content }.orEmpty()
                if (!path.startsWith("/")) {
                    return BridgeResult(
                        code = 400,
                        data = null,
                        message = "url must be an absolute path"
                    )
                }
                // Uppercasing lets "post" or "Get" match the method checks below.
                val method = root["method"]?.let { it.jsonPrimitive.content }
                    ?.uppercase(Locale.ROOT)
                    ?: "GET"
                val bodyJson =
                    root["data"]?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.toString()
                val builder = Request.Builder()
                    .url(BuildConfig.serviceBaseUrl().trimEnd('/') + normalizeApiPath(path))
                root["headers"]?.let { headersElement ->
                    headersElement.jsonObject.forEach { (key, valueElement) ->
                        builder.addHeader(key, valueElement.jsonPrimitive.content)
                    }
                }

                // GET and HEAD never carry a body; POST, PUT and PATCH without data send "{}"
                // because OkHttp rejects those methods without a body; other methods get a body
                // only when data is given.
                val body = when {
                    method == "GET" || method == "HEAD" -> null
                    bodyJson != null -> bodyJson.toRequestBody(
                        "application/json; charset=utf-8".toMediaType()
                    )
                    method == "POST" || method == "PUT" || method == "PATCH" -> "{}".toRequestBody(
                        "application/json; charset=utf-8".toMediaType()
                    )

                    else -> null
                }
                builder.method(method, body)
                val request = builder.build()
                // Identical GET or HEAD calls in flight share one network call; the call itself
                // runs on the IO dispatcher.
                return requestCoalescer.coalesce(request) { dispatchCoroutine(this, request) }
            }

            "upload" -> {
                val path = root["url"]?.let { it.jsonPrimitive.content }.orEmpty()
                if (!path.startsWith("/")) {
                    return BridgeResult(
                        code = 400,
                        data = null,
                        message = "url must be an absolute path"
                    )
                }
                val base64 = root["fileBase64"]?.let {
                    it.jsonPrimitive.contentOrNull
                }.orEmpty()
                // An absent, null or blank fileBase64 stops here before any decoding.
                if (base64.isBlank()) {
                    return BridgeResult(code = 400, data = null, message = "fileBase64 required")
                }
                // A decode failure returns from handle itself with 400 rather than throwing.
                val bytes = runCatching { Base64.decode(base64, Base64.DEFAULT) }.getOrElse {
                    return BridgeResult(code = 400, data = null, message = "invalid fileBase64")
                }
                // A null, blank or missing fileName, fieldName or mimeType each fall back to a
                // default.
                val fileName = root["fileName"]?.let { it.jsonPrimitive.contentOrNull }
                    ?.takeIf { !it.isBlank() }
                    ?: "file.bin"
                val fieldName = root["fieldName"]?.let {
                    it.jsonPrimitive.contentOrNull
                }
                    ?.takeIf { !it.isBlank() }
                    ?: "file"
                val mimeType = root["mimeType"]?.let { it.jsonPrimitive.contentOrNull }
                    ?.takeIf { !it.isBlank() }
                    ?: "application/octet-stream"
                val fileBody = bytes.toRequestBody(mimeType.toMediaType())
                val url =
                    (BuildConfig.serviceBaseUrl().trimEnd('/') + normalizeApiPath(path))
                // A random UUID serves as the multipart boundary.
                val multipart = MultipartBody.Builder(UUID.randomUUID().toString())
                    .setType(MultipartBody.FORM)
                root["fields"]?.let { fieldsElement ->
                    fieldsElement.jsonObject.forEach { (key, value) ->
                        if (value !is JsonPrimitive) return@forEach
                        val textValue = value.content
                        multipart.addFormDataPart(key, textValue)
                    }
                }
                // The file part is added after every text field, so it comes last in the body.
                multipart.addFormDataPart(fieldName, fileName, fileBody)
                val builder = Request.Builder().url(url).method("POST", multipart.build())
                root["headers"]?.let { headersElement ->
                    headersElement.jsonObject.forEach { (key, value) ->
                        if (!key.equals("Content-Type", ignoreCase = true)) {
                            builder.addHeader(key, value.jsonPrimitive.content)
                        }
                    }
                }
                // Uploads bypass the coalescer and run on the IO dispatcher directly.
                return withContext(Dispatchers.IO) { ExecuteRequest(builder.build()) }
            }

            else -> BridgeResult(code = 101, data = null, message = "action not found")
        }
    }

    /**
     * Runs [request] on the calling thread. The reply's code is 0 for a 2xx status and the HTTP
     * status otherwise; data carries the status and the body, as JSON when it parses and as text
     * when it does not. A transport failure throws, and the bridge reports it as 500.
     */
    internal fun ExecuteRequest(request: Request): BridgeResult =
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty body becomes JSON null, and text that fails to parse, such as "not json",
            // is kept as a JSON string.
            val body = if (text.isBlank()) JsonNull
            else runCatching { Json.parseToJsonElement(text) }.getOrElse { JsonPrimitive(text) }
            BridgeResult(
                code = if (response.isSuccessful) 0 else response.code,
                data = buildJsonObject {
                    put("status", response.code)
                    put("body", body)
                },
                message = if (response.isSuccessful) "ok" else response.message.ifBlank { "http ${response.code}" },
            )
        }

    private companion object {
        /** Collapses repeated slashes in the path part, so "//api//x?a=1" becomes "/api/x?a=1". */
        fun normalizeApiPath(path: String): String {
            // Only the part before the first '?' is changed: "/a//b?x=//y" becomes "/a/b?x=//y".
            val query = path.indexOf('?').let { if (it < 0) path.length else it }
            return path.substring(0, query).replace(Regex("/{2,}"), "/") + path.substring(query)
        }
    }
}
