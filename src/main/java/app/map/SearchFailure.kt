/*
 * SearchResult for a failed search, carrying a readable reason text.
 */
package app.map

data class SearchFailure(val reason: String) : SearchResult() {
    override fun toString(): String = "Failure(reason=$reason)"
}
