/*
 * Serializable class declaring no properties, so it serializes no fields.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
class EmptyData
