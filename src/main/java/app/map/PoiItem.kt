/*
 * Place result from PoiSearchTask: name, optional district, coordinates after toWgs84.
 */
package app.map

data class PoiItem(val name: String, val address: String?, val lat: Double, val lng: Double)
