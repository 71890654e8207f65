package com.valvivio.novuto.core.data.profile

/**
 * Domain projection of the local rider profile. `null` at the repository boundary means no profile
 * has been saved yet.
 */
data class RiderProfile(
    val nickname: String,
    val gender: String,
    val weightKg: Int,
    val heightCm: Int,
    val ageYears: Int,
)
