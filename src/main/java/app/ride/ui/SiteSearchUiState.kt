package app.ride.ui

import app.map.PoiItem

/**
 * Search screen snapshot: query text, matching results, loading flag and optional error.
 */
data class SiteSearchUiState(val query: String = "", val results: List<DomesticPoi> = emptyList(), val isLoading: Boolean = false, val error: String? = null)

/** A search result is a POI tip. */
typealias DomesticPoi = PoiItem
