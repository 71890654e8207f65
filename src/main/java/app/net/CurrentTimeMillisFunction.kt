/*
 * Supplies the current epoch time in milliseconds, boxed as Any, on each call.
 */
package app.net

object CurrentTimeMillisFunction : () -> Any {
    override fun invoke(): Any = System.currentTimeMillis()
}
