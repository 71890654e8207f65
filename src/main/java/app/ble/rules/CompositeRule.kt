/*
 * Chains two rule modifiers into one: fold visits first's tokens before second's, and all requires
 * both to pass. Equality is structural over the pair, and toString folds the tokens into a
 * bracketed list such as "[a, b]".
 */
package app.ble.rules

internal class CompositeRule(
    private val first: RuleModifier,
    private val second: RuleModifier,
) : RuleModifier {
    override fun <R> fold(initial: R, operation: (R, RuleToken) -> R): R =
        second.fold(first.fold(initial, operation), operation)

    override fun all(predicate: (RuleToken) -> Boolean): Boolean =
        first.all(predicate) && second.all(predicate)

    override fun equals(other: Any?): Boolean =
        other is CompositeRule && first == other.first && second == other.second

    /**
     * Swapping first and second generally changes the hash, matching the order-sensitive equals.
     */
    override fun hashCode(): Int =
        first.hashCode() + 31 * second.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, elem -> if (acc.isEmpty()) "$elem" else "$acc, $elem" } + ']'
}
