package app.ride.ui

/**
 * Search screen snapshot: query text, matching results, loading flag and optional error.
 */
data class SiteSearchUiState(val query: String, val results: List<DomesticPoi>, val isLoading: Boolean, val error: String?)
