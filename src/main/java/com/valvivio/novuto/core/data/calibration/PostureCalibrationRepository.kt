/*
 * Turns the DAO's nullable flag into yes/no answers and stamps each save with an injectable clock.
 */
package com.valvivio.novuto.core.data.calibration

class PostureCalibrationRepository(
    private val dao: PostureCalibrationDao,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun isCompleted(deviceSn: String): Boolean = dao.completed(deviceSn) == true

    // A missing row counts as neither completed nor skipped; only a stored false returns true
    // here.
    suspend fun hasSkipped(deviceSn: String): Boolean = dao.completed(deviceSn) == false

    suspend fun setCompleted(deviceSn: String, completed: Boolean) {
        dao.save(
            PostureCalibrationEntity(
                deviceSn = deviceSn,
                completed = completed,
                updatedAtMillis = nowMillis(),
            )
        )
    }
}
