package app.calibration

/** A grid cell by row and column. */
typealias GridPoint = Target
