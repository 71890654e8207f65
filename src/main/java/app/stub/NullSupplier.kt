/*
 * Supplies a function returning a nullable string that yields null on every call.
 */
package app.stub

object NullSupplier : () -> String? {
    override fun invoke(): String? = null
}
