/*
 * A serializable used place with coordinates; by default it records first use now, a count of one
 * and source "search".
 */
package com.valvivio.novuto.feature.ride.search

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val name: String,
    val address: String? = null,
    val lat: Double,
    val lng: Double,
    val lastUsedAt: Long = System.currentTimeMillis(),
    val useCount: Int = 1,
    val source: String = "search",
)
