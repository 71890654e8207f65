/*
 * Pairs a success flag with an optional, nullable message describing the outcome.
 */
package app.calibration

data class BindResult(
    val isSuccess: Boolean,
    val message: String?
)
