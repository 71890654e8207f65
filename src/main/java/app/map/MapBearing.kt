package app.map

/** Receiver form of normalizeBearing: the angle folded into [0, 360). */
fun Float.normalizeBearing(): Float {
    val b = this % 360f
    return if (b < 0f) b + 360f else b
}
