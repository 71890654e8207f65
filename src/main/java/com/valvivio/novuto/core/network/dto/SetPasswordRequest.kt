/*
 * Serializable request body holding an optional old password and the new password twice.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SetPasswordRequest(
    val oldPassword: String? = null,
    val newPassword: String,
    val confirmPassword: String
)
