package app.calibration

/**
 * A bind or connection step failed; the message is shown to the user.
 */
class ConnectionFlowException(message: String) : Exception(message)
