/*
 * Callable that takes no arguments and always returns null.
 */
package app.model

object NullSupplier : () -> Any? {
    override fun invoke(): Any? = null
}
