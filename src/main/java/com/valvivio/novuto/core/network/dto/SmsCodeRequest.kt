/*
 * Serializable request body asking for an SMS code for a phone, with optional captcha fields.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SmsCodeRequest(
    val phone: String,
    val captchaType: String? = null,
    val captchaVerification: String? = null
)
