package app.map

/** Outcome of one input-tips request: SearchSuccess or SearchFailure. */
sealed class SearchResult
