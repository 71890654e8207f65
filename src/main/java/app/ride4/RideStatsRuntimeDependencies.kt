/*
 * Groups the sheet controller, stats holder and overlay controller supplied at runtime.
 */
package app.ride4

data class RideStatsRuntimeDependencies(
    val controller: SheetController,
    val holder: RideStatsHolder,
    val overlayController: OverlayController,
)
