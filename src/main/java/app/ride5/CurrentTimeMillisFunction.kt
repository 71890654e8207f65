/*
 * Wraps the system wall clock as a no-argument millisecond function.
 */
package app.ride5

/** 日志写入器默认使用的系统时钟。 */
internal object CurrentTimeMillisFunction : () -> Long {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
