package app.dialog

/** Which series the ride dashboard's chart draws: speed, slope, both or neither. */
data class ModifierHolder(
    val showSpeedSeries: Boolean,
    val showSlopeSeries: Boolean,
)
