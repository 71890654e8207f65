/*
 * Serializable phone-and-code login body recording agreement acceptance, with agreement version
 * defaulting to "1.0" and an optional guest id.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SmsLoginRequest(
    val phone: String,
    val code: String,
    val agreementAccepted: Boolean,
    val agreementVersion: String = "1.0",
    val guestId: String? = null
)
