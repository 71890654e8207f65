/*
 * Declares the Room database: nine entity tables at schema version 13 and four DAO accessors whose
 * implementations Room generates. The version must equal the last step of the migration chain
 * registered in DataModule, MIGRATION_12_13.
 */
package com.valvivio.novuto.core.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao
import com.valvivio.novuto.core.data.calibration.PostureCalibrationEntity
import com.valvivio.novuto.core.data.profile.RiderProfileDao
import com.valvivio.novuto.core.data.profile.RiderProfileEntity
import com.valvivio.novuto.core.data.telemetry.DeviceFlashTelemetryEntity
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxEntity
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.data.telemetry.RideTrackPointEntity
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryOutboxEntity

/**
 * exportSchema = true makes Room's annotation processor write each version's schema to a file,
 * which needs a schema location set in the build.
 */
@Database(
    entities = [
        RideEntity::class, RidePointEntity::class, RideSessionEntity::class,
        TelemetryOutboxEntity::class, RideFinishOutboxEntity::class, RideTrackPointEntity::class,
        DeviceFlashTelemetryEntity::class, RiderProfileEntity::class, PostureCalibrationEntity::class,
    ],
    version = 13,
    exportSchema = true,
)
abstract class NovutoDatabase : RoomDatabase() {
    abstract fun rideDao(): RideDao
    abstract fun telemetryDao(): TelemetryDao
    abstract fun riderProfileDao(): RiderProfileDao
    abstract fun postureCalibrationDao(): PostureCalibrationDao
}
