/*
 * Holds a route endpoint marker's label and its color as one packed ARGB int.
 */
package app.map

data class RouteEndpointMarkerStyle(
    val label: String,
    val colorArgb: Int,
) {
    companion object
}
