package app.ride

/**
 * Takes a list index and applies [action] to the item at that index; every [kind] behaves the same.
 */
class IndexedItemLambda(
    val action: (Any?) -> Any?,
    val items: List<Any?>,
    val kind: Int
) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        // The index must lie in 0 until items.size; otherwise IndexOutOfBoundsException is thrown
        // before action runs.
        val i = (o as Number).toInt()
        val item = items[i]
        return action.invoke(item)
    }
}
