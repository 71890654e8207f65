/*
 * Holds a nickname, gender, weight, height, age and a consent flag as a mutable serializable
 * record, each defaulting to empty, zero or false.
 */
package com.valvivio.novuto.guide

import android.annotation.SuppressLint
import kotlinx.serialization.Serializable

@SuppressLint("UnsafeOptInUsageError")
@Serializable
data class GuideResult(
    var nickname: String = "",
    var gender: String = "",
    var weight: Int = 0,
    var height: Int = 0,
    var age: Int = 0,
    var agreedMinorProtection: Boolean = false
)
