package app.geo

/** The same converter under the name the map and navigation code call it by. */
typealias CoordinateTransformer = CoordConverter
