package app.map

/** A location fix as the ride session takes it in. */
typealias LocationSample = GeoPoint
