/*
 * Predicate that accepts every RuleToken except Marker tokens.
 */
package app.ble.rules

internal object NonMarkerFilter : (RuleToken) -> Boolean {
    override fun invoke(element: RuleToken) = element !is RuleToken.Marker
}
