/*
 * Serializable email login body: address, code, agreement acceptance and version, optional guest
 * id.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
    val email: String,
    val code: String,
    val agreementAccepted: Boolean,
    val agreementVersion: String = "1.0",
    val guestId: String? = null,
)
