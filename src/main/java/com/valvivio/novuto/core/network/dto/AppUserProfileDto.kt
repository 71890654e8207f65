package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

/**
 * The backend's user profile, as returned with a session and by profile completion. Every field
 * defaults to null, so a partial user object still decodes; the profile fields mirror
 * [ProfileCompleteRequest].
 */
@Serializable
data class AppUserProfileDto(
    val userId: Long? = null,
    val phone: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val height: Double? = null,
    val weight: Double? = null,
    val region: String? = null,
)
