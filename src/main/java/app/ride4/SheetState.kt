package app.ride4

/** Position of the ride stats sheet; the -ING states last while its slide animation runs. */
enum class SheetState {
    COLLAPSED,
    EXPANDING,
    EXPANDED,
    COLLAPSING,
}
