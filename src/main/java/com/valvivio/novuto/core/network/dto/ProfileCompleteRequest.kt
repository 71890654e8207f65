/*
 * Serializable profile body whose six fields all default to null, letting callers set any subset.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProfileCompleteRequest(
    val nickname: String? = null,
    val gender: Int? = null,
    val birthday: String? = null,
    val height: Double? = null,
    val weight: Double? = null,
    val region: String? = null,
)
