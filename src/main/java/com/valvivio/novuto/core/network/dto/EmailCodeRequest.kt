/*
 * Request body with a required email, where the password, confirmation and captcha strings are
 * optional and default to null.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(
    val email: String,
    val password: String? = null,
    val confirmPassword: String? = null,
    val captchaType: String? = null,
    val captchaVerification: String? = null,
)
