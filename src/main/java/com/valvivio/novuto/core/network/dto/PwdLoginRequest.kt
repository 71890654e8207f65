/*
 * Serializable login body sending account, password and agreement consent; agreementVersion falls
 * back to "1.0" when omitted.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class PwdLoginRequest(
    val account: String,
    val password: String,
    val agreementAccepted: Boolean,
    val agreementVersion: String = "1.0"
)
