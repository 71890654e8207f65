/*
 * Holds the summary of a finished ride as a kotlinx.serialization payload: timing, distance,
 * speed, the track and its key coordinates, user-entered title, mood and photos, scores, and flags
 * for how the ride ended.
 */
package com.valvivio.novuto.core.network.dto

import kotlinx.serialization.Serializable

/**
 * Only activeDurationSec, distanceM and trackPolyline have no default, so they are the only
 * arguments a caller must pass. Whether default-valued fields appear in the JSON depends on the
 * Json instance's encodeDefaults setting.
 */
@Serializable
data class FinishRideRequest(
    val activeDurationSec: Int,
    val pauseDurationSec: Int? = null,
    val distanceM: Int,
    val ascentM: Int? = null,
    val avgSpeedKmh: Double? = null,
    val maxSpeedKmh: Double? = null,
    val caloriesKcal: Int? = null,
    val areaAdcode: Long? = null,
    val trackPolyline: String,
    val trackPointCount: Int? = null,
    val elevationProfile: String? = null,
    val startLat: Double? = null,
    val startLng: Double? = null,
    val endLat: Double? = null,
    val endLng: Double? = null,
    val centerLat: Double? = null,
    val centerLng: Double? = null,
    val gpxUrl: String? = null,
    val validForStats: Boolean = true,
    val keepRecord: Boolean = true,
    val finishSource: String = "app",

    val title: String? = null,
    val moodCode: String? = null,
    val photoUrls: List<String>? = null,

    val compositeScore: Double? = null,
    val paceScore: Double? = null,
    val postureScore: Double? = null,

    /** The ride ended because the GPS signal was lost (left out of the JSON unless set). */
    val isInterrupted: Boolean = false,
    val isTimeout: Boolean = false,
)
