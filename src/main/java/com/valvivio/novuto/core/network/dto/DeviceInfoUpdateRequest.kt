/*
 * Request body with three optional integer device fields, all null by default.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfoUpdateRequest(
    val calibFlag: Int? = null,
    val mountFlag: Int? = null,
    val bikeType: Int? = null,
)
