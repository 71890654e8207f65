/*
 * Serializable error body whose msg stays null when the response omits it.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SpringErrorBody(
    val msg: String? = null,
)
