package com.valvivio.novuto.core.bridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Result of a bridge call, sent back to the web page as JSON.
 */
@Serializable
data class BridgeResult(
    val code: Int,
    val data: JsonElement? = null,
    val message: String,
) {
    /** Callers that name the text `msg`. */
    constructor(code: Int, msg: String, data: JsonElement? = null) : this(code, data, msg)
}
