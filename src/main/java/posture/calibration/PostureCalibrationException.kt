package posture.calibration

/**
 * A ride cannot start because the rider's posture calibration is not done (and was not
 * skipped); callers turn it into a calibration prompt rather than an error text.
 */
class PostureCalibrationException : IllegalStateException("posture calibration required")

/**
 * A ride cannot start on the device because its installation calibration is not done.
 */
class CalibrationException : IllegalStateException("installation calibration required")
