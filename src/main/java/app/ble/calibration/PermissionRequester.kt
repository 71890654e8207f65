package app.ble.calibration

/**
 * Asks for the BLE permissions (scan, connect and location) when they are missing.
 */
interface PermissionRequester {
    /** Suspends until the user has answered; true when every permission is granted. */
    suspend fun ensureBlePermission(): Boolean

    /** Checks the grants without asking. */
    fun hasBlePermissions(): Boolean
}
