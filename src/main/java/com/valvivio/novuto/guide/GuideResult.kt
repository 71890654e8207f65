package com.valvivio.novuto.guide

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent.
 */
@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class GuideResult(
    val nickname: String = "",
    val gender: String = "",
    val weight: Int = 0,
    val height: Int = 0,
    val age: Int = 0,
    val agreedMinorProtection: Boolean = false
)
