/*
 * Holds the latitude, longitude and optional accuracy in meters of one location fix.
 */
package app.bridge2

data class LocationPayload(
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float?,
)
