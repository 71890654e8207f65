/*
 * Serializable login body: a code, whether the agreement was accepted, and the agreement version,
 * which defaults to "1.0".
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class WxLoginRequest(
    val code: String,
    val agreementAccepted: Boolean,
    val agreementVersion: String = "1.0",
)
