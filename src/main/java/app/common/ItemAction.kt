package app.common

/**
 * A list row's remembered click: kind 1 hands the row's item to the list's callback.
 */
class ItemAction<T>(
    private val kind: Int,
    private val callback: (T) -> Any?,
    private val item: T,
) : () -> Any? {
    override fun invoke(): Any? = callback(item)
}
