/*
 * A successful POI search outcome with its items, printed as Success(items=...).
 */
package app.map

data class SuccessResult(val items: List<PoiItem>) : DisconnectAction() {
    override fun toString(): String = "Success(items=$items)"
}
