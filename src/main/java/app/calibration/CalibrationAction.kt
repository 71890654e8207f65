package app.calibration

/**
 * Whether the current account may bind a device (BindAccessPolicy.decideBindAccess).
 */
enum class CalibrationAction {
    ALLOW,
    BLOCK_BOUND,
    BLOCK_QUERY_FAILURE,
}
