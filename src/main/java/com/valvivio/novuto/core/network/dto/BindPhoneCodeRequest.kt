/*
 * Serializable request body with a required phone number and two optional captcha strings
 * defaulting to null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class BindPhoneCodeRequest(
    val phone: String,
    val captchaType: String? = null,
    val captchaVerification: String? = null,
)
