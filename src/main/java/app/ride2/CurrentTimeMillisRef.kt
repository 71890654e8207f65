/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package app.ride2

internal object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
