package com.valvivio.novuto.core.ble.bridge

import app.webbridge.BridgeRegistry
import kotlinx.serialization.json.JsonElement

/** Where the "ble" module's page events go: every tab's page (NovutoApplication's registries). */
class BridgeEvents(private val registries: List<BridgeRegistry>) {
    fun emitJson(event: String, payload: JsonElement) {
        registries.forEach { it.callback?.invoke(event, payload.toString()) }
    }
}
