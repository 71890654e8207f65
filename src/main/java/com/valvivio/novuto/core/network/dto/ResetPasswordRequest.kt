/*
 * Password-reset body where phone and email may both be left null, alongside the code, new
 * password and confirmation.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val phone: String? = null,
    val email: String? = null,
    val code: String,
    val newPassword: String,
    val confirmPassword: String
)
