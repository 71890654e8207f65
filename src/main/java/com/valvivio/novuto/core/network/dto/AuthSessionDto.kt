/*
 * Holds an authentication session decoded from JSON: tokens, expiry, user id, onboarding flags and
 * an optional nested user profile.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key decodes to null, except tokenType, which
 * falls back to "Bearer".
 */
@Serializable
data class AuthSessionDto(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Long? = null,
    val tokenType: String? = "Bearer",
    val userId: Long? = null,
    val isNewUser: Boolean? = null,
    val profileCompleted: Boolean? = null,
    val needAgreementConfirm: Boolean? = null,
    val needPhoneBind: Boolean? = null,
    val needPasswordSet: Boolean? = null,
    val user: AppUserProfileDto? = null
)
