/*
 * Decodes device info JSON; every field is nullable with a null default, so any omitted key
 * decodes as null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class DeviceInfoResponse(
    val deviceSn: String? = null,
    val bleMac: String? = null,
    val instanceStatus: JsonElement? = null,
    val bindStatus: String? = null,
    val boundUserId: Long? = null,
    val instanceId: String? = null,
    val deviceType: String? = null,
    val mountFlag: Int? = null,
    val calibFlag: Int? = null,
    val bikeType: Int? = null,
)
