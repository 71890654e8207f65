/*
 * Serializable request body pairing a phone number with a required code string.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BindPhoneRequest(
    val phone: String,
    val code: String,
)
