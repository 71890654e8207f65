/*
 * Serializable request body where deviceSn and bindMethod are required, while qrToken, bleMac and
 * alias default to null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBindRequest(
    val deviceSn: String,
    val bindMethod: String,
    val qrToken: String? = null,
    val bleMac: String? = null,
    val alias: String? = null,
)
