package app.calibration

/**
 * Calibration data that ReceiverRouter case 5 loads again. Only the member that it calls; nothing
 * in the app implements it yet.
 */
interface CalibrationRepository {
    suspend fun reload()
}
