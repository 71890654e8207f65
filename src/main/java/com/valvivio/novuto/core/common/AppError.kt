/*
 * Sorts failures into three serializable error kinds that each carry a code and a message for the
 * user. The companion functions turn an IOException, a server code with a message, or any other
 * Throwable into one of these kinds.
 */
package com.valvivio.novuto.core.common

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.Serializable

@Serializable
sealed class AppError {

    /**
     * Every subtype overrides this, so callers can show any AppError's text without checking which
     * kind it is.
     */
    abstract val message: String

    @Serializable
    data class Network(
        val code: Int,
        override val message: String
    ) : AppError()

    @Serializable
    data class Business(
        val code: Int,
        override val message: String
    ) : AppError()

    @Serializable
    data class Unknown(
        val code: Int = -1,
        override val message: String = "unknown"
    ) : AppError()

    companion object {

        // IOException -> Network（全局一致：超时 or 其他）
        fun networkError(e: IOException): Network {
            // Every result here has code -1. A SocketTimeoutException gets the timeout text, and
            // any other IOException gets the connect-to-network text.
            return when (e) {
                is SocketTimeoutException -> Network(
                    code = -1,
                    message = "网络超时，请稍后重试"
                )

                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException -> Network(
                    code = -1,
                    message = "请先连接网络"
                )

                else -> Network(
                    code = -1,
                    message = "请先连接网络"
                )
            }
        }

        // code + message -> Business，空白消息使用默认文案
        fun businessError(code: Int, message: String?): Business {
            // The message is trimmed first, so null, "" and "   " all fall back to the default
            // text.
            val finalMsg = message?.trim().takeIf { !it.isNullOrEmpty() }
                ?: "服务暂不可用，请稍后重试"
            return Business(code = code, message = finalMsg)
        }

        // 其他异常/序列化异常/非 JSON 等 -> Unknown 统一兜底
        fun unknownError(e: Throwable): Unknown {
            val name = e.javaClass.name
            val msg = e.message.orEmpty()

            // The check only looks at text, not types. A class name containing "Json" or a message
            // containing "EOF" counts as serialization.
            val isSerialization =
                name.contains("Serialization", ignoreCase = true) ||
                name.contains("Json", ignoreCase = true) ||
                msg.contains("EOF", ignoreCase = true) ||
                msg.contains("Empty", ignoreCase = true) ||
                msg.contains("Expected start", ignoreCase = true)

            // Serialization-like failures get code -2, and everything else gets -1.
            return if (isSerialization) {
                Unknown(code = -2, message = "服务响应异常，请稍后重试")
            } else {
                Unknown(code = -1, message = "服务暂不可用，请稍后重试")
            }
        }
    }
}
