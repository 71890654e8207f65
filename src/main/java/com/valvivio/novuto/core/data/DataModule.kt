/*
 * Builds the app's Room database and derives the rest of the data layer from it: the database
 * instance yields the DAOs, the DAOs are wrapped by repositories, and the telemetry repository
 * also gets the network API, JSON codec, a clock and the token provider. The migration objects
 * below form a consecutive chain from schema 1 to 13 that provideDatabase registers, so an
 * installed database at any earlier version is upgraded in place one step at a time. Auth access
 * is exposed through two ports, ErrorContextProvider and AuthBridge.
 */
package com.valvivio.novuto.core.data

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.api.TelemetryApi
import com.valvivio.novuto.core.data.auth.AuthSessionBridgeImpl
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository
import com.valvivio.novuto.core.data.profile.RiderProfileDao
import com.valvivio.novuto.core.data.profile.RiderProfileRepository
import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import kotlinx.serialization.json.Json as JsonCodec
import app.net.AuthBridge
import app.net.ErrorContextProvider
import app.time.TimeProvider

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    /**
     * Each DAO factory reads from the NovutoDatabase passed in, so DAOs obtained from one database
     * instance all work on the same file.
     */
    fun provideRiderProfileDao(db: NovutoDatabase): RiderProfileDao = db.riderProfileDao()

    /**
     * The profile repository takes only its DAO, with no network or clock dependency.
     */
    fun provideRiderProfileRepository(dao: RiderProfileDao): RiderProfileRepository =
        RiderProfileRepository(dao)

    /** Supplies the current access token from the in-memory auth holder. */
    fun provideAuthTokenProvider(holder: AuthTokenHolder): ErrorContextProvider =
        AuthTokenSourceImpl(holder)

    /** The token [AuthTokenSourceImpl] hands out: whatever the holder has now. */
    @JvmStatic
    fun accessTokenOf(holder: AuthTokenHolder): String? = holder.accessToken

    /**
     * Opens or creates novuto.db under the application context. Room applies the registered
     * migrations in order, from the stored version up to NovutoDatabase's version 13. No
     * destructive fallback is configured, so if a step were missing from this list, opening an
     * older database would throw rather than wipe it. After migrating, Room checks the tables
     * against the entity definitions, so each migration's DDL must match its entity exactly,
     * including nullability, defaults and index names.
     */
    fun provideDatabase(@ApplicationContext ctx: Context): NovutoDatabase =
        Room.databaseBuilder(ctx, NovutoDatabase::class.java, "novuto.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13)
            .build()

    fun provideRideDao(db: NovutoDatabase): RideDao = db.rideDao()

    /**
     * The same TelemetryDao feeds three repositories below: flash telemetry, the ride-finish
     * outbox and the main telemetry repository.
     */
    fun provideTelemetryDao(db: NovutoDatabase): TelemetryDao = db.telemetryDao()

    fun providePostureCalibrationDao(db: NovutoDatabase): PostureCalibrationDao = db.postureCalibrationDao()

    fun providePostureCalibrationRepository(dao: PostureCalibrationDao): PostureCalibrationRepository =
        PostureCalibrationRepository(dao)

    fun provideFlashTelemetryRepository(dao: TelemetryDao): FlashTelemetryRepository =
        FlashTelemetryRepository(dao)

    fun provideRideFinishOutboxRepository(dao: TelemetryDao, json: JsonCodec): RideFinishOutboxRepository =
        RideFinishOutboxRepository(dao, json)

    /**
     * The clock is passed as the function reference nowMillis rather than as a value, so the
     * repository reads the current time on each call instead of using a time fixed at
     * construction.
     */
    fun provideTelemetryRepository(
        dao: TelemetryDao,
        telemetryApi: TelemetryApi,
        json: JsonCodec,
        timeProvider: TimeProvider,
        authTokenProvider: ErrorContextProvider,
    ): TelemetryRepository =
        TelemetryRepository(dao, telemetryApi, json, timeProvider::nowMillis, authTokenProvider)

    /** Exposes [AuthSessionBridgeImpl] as the [AuthBridge] port. */
    fun provideAuthSessionBridge(impl: AuthSessionBridgeImpl): AuthBridge = impl

    /** Room schema migrations applied with explicit `IF NOT EXISTS` DDL. */
    internal val MIGRATION_1_2 = object : Migration(1, 2) {
        // Creates the first three telemetry tables. ride_sessions is keyed by businessId without
        // autoincrement, while telemetry_outbox gets an AUTOINCREMENT id so deleted ids are never
        // reused. Its sessionId is nullable, so outbox rows can exist without a session.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `ride_sessions` (`businessId` INTEGER NOT NULL, `telemetryId` TEXT NOT NULL, `deviceOrder` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `status` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `startTime` INTEGER NOT NULL, PRIMARY KEY(`businessId`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_telemetryId` ON `ride_sessions` (`telemetryId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_sessionKey` ON `ride_sessions` (`sessionKey`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER, `deviceId` TEXT NOT NULL, `dataType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_sessionId` ON `telemetry_outbox` (`sessionId`)")
            // SQLite can use a composite index only through its leading columns, so this one
            // serves lookups that constrain dataType (then nextRetryTime) but not a lookup on
            // nextRetryTime alone.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_dataType_nextRetryTime_createTime` ON `telemetry_outbox` (`dataType`, `nextRetryTime`, `createTime`)")
            // The composite key (sessionId, timestamp) allows one point per session per timestamp
            // value, and a second insert with the same pair conflicts.
            db.execSQL("CREATE TABLE IF NOT EXISTS `ride_track_points` (`sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`sessionId`, `timestamp`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_track_points_sessionId` ON `ride_track_points` (`sessionId`)")
        }
    }

    /** Renames `deviceId` columns to `deviceSn` by copying into replacement tables. */
    internal val MIGRATION_2_3 = object : Migration(2, 3) {
        // Renames by rebuilding: it creates the replacement table with deviceSn, copies every row
        // with the old deviceId into deviceSn, drops the old table, then renames the new one into
        // place. The copy must come before the drop. The indexes are created again afterwards
        // because dropping a table removes its indexes.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `ride_sessions_new` (`businessId` INTEGER NOT NULL, `telemetryId` TEXT NOT NULL, `deviceOrder` INTEGER NOT NULL, `deviceSn` TEXT NOT NULL, `status` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `startTime` INTEGER NOT NULL, PRIMARY KEY(`businessId`))")
            db.execSQL("INSERT INTO `ride_sessions_new` (`businessId`, `telemetryId`, `deviceOrder`, `deviceSn`, `status`, `sessionKey`, `startTime`) SELECT `businessId`, `telemetryId`, `deviceOrder`, `deviceId`, `status`, `sessionKey`, `startTime` FROM `ride_sessions`")
            db.execSQL("DROP TABLE `ride_sessions`")
            db.execSQL("ALTER TABLE `ride_sessions_new` RENAME TO `ride_sessions`")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_telemetryId` ON `ride_sessions` (`telemetryId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_sessionKey` ON `ride_sessions` (`sessionKey`)")
            db.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_outbox_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER, `deviceSn` TEXT NOT NULL, `dataType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL)")
            // Copying id explicitly keeps existing outbox row ids, and SQLite moves the
            // AUTOINCREMENT counter up to the largest copied id, so new rows continue above it.
            db.execSQL("INSERT INTO `telemetry_outbox_new` (`id`, `sessionId`, `deviceSn`, `dataType`, `payloadJson`, `createTime`, `attemptCount`, `nextRetryTime`) SELECT `id`, `sessionId`, `deviceId`, `dataType`, `payloadJson`, `createTime`, `attemptCount`, `nextRetryTime` FROM `telemetry_outbox`")
            db.execSQL("DROP TABLE `telemetry_outbox`")
            db.execSQL("ALTER TABLE `telemetry_outbox_new` RENAME TO `telemetry_outbox`")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_sessionId` ON `telemetry_outbox` (`sessionId`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_dataType_nextRetryTime_createTime` ON `telemetry_outbox` (`dataType`, `nextRetryTime`, `createTime`)")
        }
    }

    /** Adds the `device_flash_telemetry` table keyed by device serial, ride order and timestamp. */
    internal val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The primary key (deviceSn, deviceRideOrder, timestamp) makes a record with the same
            // device, ride order and timestamp a conflict rather than a second row. The separate
            // index serves lookups or ordering by nextRetryTime.
            db.execSQL("CREATE TABLE IF NOT EXISTS `device_flash_telemetry` (`deviceSn` TEXT NOT NULL, `deviceRideOrder` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL, PRIMARY KEY(`deviceSn`, `deviceRideOrder`, `timestamp`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_device_flash_telemetry_nextRetryTime` ON `device_flash_telemetry` (`nextRetryTime`)")
        }
    }

    /** Adds the local rider profile table. */
    internal val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // id is a plain primary key without autoincrement, so the inserter chooses it. Weight,
            // height and age are stored as whole numbers.
            db.execSQL("CREATE TABLE IF NOT EXISTS `rider_profile` (`id` INTEGER NOT NULL, `nickname` TEXT NOT NULL, `gender` TEXT NOT NULL, `weightKg` INTEGER NOT NULL, `heightCm` INTEGER NOT NULL, `ageYears` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        }
    }

    /**
     * Stores one row per device serial. completed is held as an INTEGER, the form Room uses for
     * Boolean fields.
     */
    internal val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `posture_calibration` (`deviceSn` TEXT NOT NULL, `completed` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`deviceSn`))")
        }
    }

    internal val MIGRATION_6_7 = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The schema is unchanged. The step only empties posture_calibration, so after
            // upgrading from version 6 or earlier no device has a stored calibration. Coming from
            // version 5, the table was just created by the previous step and is already empty.
            db.execSQL("DELETE FROM `posture_calibration`")
        }
    }

    internal val MIGRATION_7_8 = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // businessId is the primary key, the same key ride_sessions uses, so at most one
            // finish request can be queued per businessId.
            db.execSQL("CREATE TABLE IF NOT EXISTS `ride_finish_outbox` (`businessId` INTEGER NOT NULL, `requestJson` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`businessId`))")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_finish_outbox_nextRetryTime_createdAt` ON `ride_finish_outbox` (`nextRetryTime`, `createdAt`)")
        }
    }

    internal val MIGRATION_8_9 = object : Migration(8, 9) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // A NOT NULL column added to an existing table needs a default, so rows already queued
            // become 'pending', while lastError starts as null.
            db.execSQL("ALTER TABLE `ride_finish_outbox` ADD COLUMN `syncStatus` TEXT NOT NULL DEFAULT 'pending'")
            db.execSQL("ALTER TABLE `ride_finish_outbox` ADD COLUMN `lastError` TEXT")
            // The old index is replaced by one led by syncStatus, so lookups constrained by status
            // and then retry time can use it. IF EXISTS keeps the drop from failing when the old
            // index is absent.
            db.execSQL("DROP INDEX IF EXISTS `index_ride_finish_outbox_nextRetryTime_createdAt`")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_finish_outbox_syncStatus_nextRetryTime_createdAt` ON `ride_finish_outbox` (`syncStatus`, `nextRetryTime`, `createdAt`)")
        }
    }

    internal val MIGRATION_9_10 = object : Migration(9, 10) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing sessions get startDataFormat 1, and new rows take whatever value the entity
            // supplies.
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `startDataFormat` INTEGER NOT NULL DEFAULT 1")
        }
    }

    internal val MIGRATION_10_11 = object : Migration(10, 11) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Existing sessions get pausedDurationMs 0 and a null pausedAtMs.
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `pausedDurationMs` INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `pausedAtMs` INTEGER")
        }
    }

    internal val MIGRATION_11_12 = object : Migration(11, 12) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // All three baseline axes are nullable, so sessions created before this version have
            // no baseline rather than a zero one.
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `accelerationBaselineAx` INTEGER")
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `accelerationBaselineAy` INTEGER")
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `accelerationBaselineAz` INTEGER")
        }
    }

    internal val MIGRATION_12_13 = object : Migration(12, 13) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The column is nullable with no default, so every existing session starts with
            // pendingServerAction null.
            db.execSQL("ALTER TABLE `ride_sessions` ADD COLUMN `pendingServerAction` TEXT")
        }
    }
}
