/*
 * Pairs the overlay host container with whether mounting it replaced an earlier host.
 */
package app.ride4

import android.view.ViewGroup

data class MountResult(
    val container: ViewGroup,
    val hostChanged: Boolean,
)
