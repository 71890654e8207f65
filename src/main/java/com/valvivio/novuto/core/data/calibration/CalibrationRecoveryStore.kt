/*
 * Keeps at most one in-progress calibration marker in a private SharedPreferences file, so it
 * survives process restarts. markStarted overwrites the marker and stamps it with the current
 * time. current() rebuilds it as a CalibrationRecoveryRecord, or returns null when no valid type
 * is stored. clear() wipes the whole file.
 */
package com.valvivio.novuto.core.data.calibration

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext

class CalibrationRecoveryStore(@ApplicationContext context: Context) {

    private companion object {
        const val PREFERENCES_NAME = "novuto_calibration_recovery"
        const val KEY_TYPE = "type"
        const val KEY_VEHICLE_TYPE = "vehicle_type"
        const val KEY_STARTED_AT_MS = "started_at_ms"
        const val KEY_DEVICE_SN = "device_sn"
        const val KEY_DEVICE_ADDRESS = "device_address"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun current(): CalibrationRecoveryRecord? {
        // A missing type, or a stored name that matches no enum constant, yields null instead of
        // letting valueOf throw.
        val type = preferences.getString(KEY_TYPE, null)
            ?.let { runCatching { CalibrationRecoveryType.valueOf(it) }.getOrNull() }
            ?: return null
        return CalibrationRecoveryRecord(
            type = type,
            vehicleType = if (preferences.contains(KEY_VEHICLE_TYPE)) preferences.getInt(KEY_VEHICLE_TYPE, 0) else null,
            startedAtMs = preferences.getLong(KEY_STARTED_AT_MS, 0L),
            deviceSn = preferences.getString(KEY_DEVICE_SN, null),
            deviceAddress = preferences.getString(KEY_DEVICE_ADDRESS, null),
        )
    }

    fun markStarted(
        type: CalibrationRecoveryType,
        vehicleType: Int? = null,
        deviceSn: String? = null,
        deviceAddress: String? = null,
    ) {
        // Each call rewrites type and start time, and removes optional fields not passed, so
        // values from an earlier marker never mix into the new one.
        preferences.edit()
            .putString(KEY_TYPE, type.name)
            .putLong(KEY_STARTED_AT_MS, System.currentTimeMillis())
            .also { editor ->
                if (vehicleType == null) {
                    editor.remove(KEY_VEHICLE_TYPE)
                } else {
                    editor.putInt(KEY_VEHICLE_TYPE, vehicleType)
                }
                // Blank strings are removed like null, so current() reads null rather than a blank
                // value.
                if (deviceSn.isNullOrBlank()) {
                    editor.remove(KEY_DEVICE_SN)
                } else {
                    editor.putString(KEY_DEVICE_SN, deviceSn)
                }
                if (deviceAddress.isNullOrBlank()) {
                    editor.remove(KEY_DEVICE_ADDRESS)
                } else {
                    editor.putString(KEY_DEVICE_ADDRESS, deviceAddress)
                }
            }
            .commit()
    }

    fun clear() {
        // Removes every key in this preferences file, not only the ones listed above.
        preferences.edit().clear().commit()
    }
}
