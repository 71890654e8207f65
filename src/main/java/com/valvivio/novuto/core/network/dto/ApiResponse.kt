/*
 * Generic backend reply envelope. msg and data default to null when the JSON omits them.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

/**
 * 后端统一响应。`code == 0` 视为成功。
 */
@Serializable
data class ApiResponse<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null,
) {
    val isSuccess: Boolean get() = code == 0
}
