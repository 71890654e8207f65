package app.geo

import app.map.LatLngPoint

/** A point of a route's track, WGS-84. */
typealias TrackPoint = LatLngPoint
