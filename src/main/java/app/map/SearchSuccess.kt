/*
 * SearchResult for a completed search, holding the POIs found, possibly none.
 */
package app.map

data class SearchSuccess(val data: List<PoiItem>) : SearchResult() {
    override fun toString(): String = "Success(data=$data)"
}
