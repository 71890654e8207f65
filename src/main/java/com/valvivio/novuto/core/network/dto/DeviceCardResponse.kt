/*
 * Decodes one optional deviceSn field; a missing key yields null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceCardResponse(
    val deviceSn: String? = null,
)
