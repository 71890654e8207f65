package app.ride6

/**
 * Why the last start waited for a calibration: the installation calibration the device refused
 * the start for, or the posture calibration that needs the device connected. RideStateCollector
 * drops both once the device is no longer connected.
 */
class RideScreenSession {
    var pendingInstallationReason: String? = null
    var pendingPostureReason: String? = null
}
