/*
 * Builds and checks the SQLite schema behind NovutoDatabase with the Room runtime, and hands out
 * its four DAOs. Room asks createOpenDelegate for a delegate with three main hooks. On a new file,
 * createAllTables lays down nine tables plus the identity row. onValidateSchema compares every
 * table on disk with the layout declared here, and onOpen turns on foreign-key enforcement and
 * starts change tracking on each connection. The same nine table names appear in the DDL,
 * dropAllTables, clearAllTables and createInvalidationTracker, and all four lists must stay in
 * step. Each DAO implementation is built once per database object, on first request, and shares
 * this object as its database.
 */
package com.valvivio.novuto.core.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao
import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao_Impl
import com.valvivio.novuto.core.data.profile.RiderProfileDao
import com.valvivio.novuto.core.data.profile.RiderProfileDao_Impl
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryDao_Impl
import kotlin.reflect.KClass

/**
 * Silences warnings for the underscore-prefixed local names and the unchecked casts used
 * throughout this class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class NovutoDatabase_Impl : NovutoDatabase() {
  /**
   * Built on the first rideDao() call. Kotlin's default lazy is synchronized, so concurrent first
   * calls still yield a single RideDao_Impl bound to this database.
   */
  private val _rideDao: Lazy<RideDao> = lazy {
    RideDao_Impl(this)
  }

  /**
   * Same one-per-database lazy creation as the ride DAO, served by telemetryDao().
   */
  private val _telemetryDao: Lazy<TelemetryDao> = lazy {
    TelemetryDao_Impl(this)
  }

  /**
   * Same one-per-database lazy creation, served by riderProfileDao().
   */
  private val _riderProfileDao: Lazy<RiderProfileDao> = lazy {
    RiderProfileDao_Impl(this)
  }

  /**
   * Same one-per-database lazy creation, served by postureCalibrationDao().
   */
  private val _postureCalibrationDao: Lazy<PostureCalibrationDao> = lazy {
    PostureCalibrationDao_Impl(this)
  }

  /**
   * Room calls this while opening and runs the delegate's hooks on a live connection.
   * createAllTables runs for a new or rebuilt file, onPreMigrate and onPostMigrate run around
   * migrations, and onValidateSchema and onOpen follow.
   */
  public override fun createOpenDelegate(): RoomOpenDelegate {
    // 13 is the schema version Room keeps in the file. The two strings are the current and legacy
    // identity hashes, which Room compares with the hash saved in room_master_table to notice a
    // file whose schema no longer matches these entities.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(13,
        "6ad8e385e7cc9f995b1ea47fe4651a64", "e0440edc6eaa35ec1e8796a56f507470") {
      // Runs when Room finds no schema yet, and IF NOT EXISTS keeps each statement harmless if a
      // table is already present. This DDL must match onValidateSchema column for column, or the
      // next open fails validation.
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `distanceMeters` INTEGER NOT NULL, `durationSecs` INTEGER NOT NULL, `avgSpeedMps` REAL NOT NULL, `startLat` REAL NOT NULL, `startLng` REAL NOT NULL, `endLat` REAL NOT NULL, `endLng` REAL NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `speedMps` REAL NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes the child column of the foreign key, so cascading deletes and per-ride point
        // lookups can search by rideId instead of scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_points_rideId` ON `ride_points` (`rideId`)")
        // businessId is an INTEGER primary key without AUTOINCREMENT, so rows are identified by
        // the businessId written with them, and a repeated value collides with the existing row.
        // pausedAtMs, the three baseline axes and pendingServerAction are the only columns allowed
        // to hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_sessions` (`businessId` INTEGER NOT NULL, `telemetryId` TEXT NOT NULL, `deviceOrder` INTEGER NOT NULL, `deviceSn` TEXT NOT NULL, `status` TEXT NOT NULL, `sessionKey` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `startDataFormat` INTEGER NOT NULL, `pausedDurationMs` INTEGER NOT NULL, `pausedAtMs` INTEGER, `accelerationBaselineAx` INTEGER, `accelerationBaselineAy` INTEGER, `accelerationBaselineAz` INTEGER, `pendingServerAction` TEXT, PRIMARY KEY(`businessId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_telemetryId` ON `ride_sessions` (`telemetryId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_sessions_sessionKey` ON `ride_sessions` (`sessionKey`)")
        // sessionId is nullable, so outbox rows can exist without a session. The id grows with
        // AUTOINCREMENT, which in SQLite never reuses the value of a deleted row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `telemetry_outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER, `deviceSn` TEXT NOT NULL, `dataType` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createTime` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_sessionId` ON `telemetry_outbox` (`sessionId`)")
        // A composite index is used from the left. It serves lookups that fix dataType and then
        // filter or order by nextRetryTime and createTime, but not a search on nextRetryTime
        // alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_telemetry_outbox_dataType_nextRetryTime_createTime` ON `telemetry_outbox` (`dataType`, `nextRetryTime`, `createTime`)")
        // Keyed by businessId, so the table holds at most one row per business id. lastError is
        // the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_finish_outbox` (`businessId` INTEGER NOT NULL, `requestJson` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `lastError` TEXT, PRIMARY KEY(`businessId`))")
        // Same left-to-right composite layout as the telemetry outbox index, but led by
        // syncStatus.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_finish_outbox_syncStatus_nextRetryTime_createdAt` ON `ride_finish_outbox` (`syncStatus`, `nextRetryTime`, `createdAt`)")
        // The composite primary key allows one track point per session per timestamp. Writing a
        // second point with the same pair conflicts with the first.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ride_track_points` (`sessionId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, PRIMARY KEY(`sessionId`, `timestamp`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ride_track_points_sessionId` ON `ride_track_points` (`sessionId`)")
        // Keyed by device serial, ride order and timestamp together, so the same triple cannot be
        // stored twice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `device_flash_telemetry` (`deviceSn` TEXT NOT NULL, `deviceRideOrder` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `payloadJson` TEXT NOT NULL, `receivedAt` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `nextRetryTime` INTEGER NOT NULL, PRIMARY KEY(`deviceSn`, `deviceRideOrder`, `timestamp`))")
        // A single-column index on nextRetryTime, covering retry-time lookups across all devices.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_device_flash_telemetry_nextRetryTime` ON `device_flash_telemetry` (`nextRetryTime`)")
        // id has no AUTOINCREMENT, so rows are keyed by the id value written into them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rider_profile` (`id` INTEGER NOT NULL, `nickname` TEXT NOT NULL, `gender` TEXT NOT NULL, `weightKg` INTEGER NOT NULL, `heightCm` INTEGER NOT NULL, `ageYears` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // One row per device serial; completed is stored as an INTEGER column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `posture_calibration` (`deviceSn` TEXT NOT NULL, `completed` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`deviceSn`))")
        // Room's own bookkeeping table. The next statement records this schema's identity hash,
        // which Room reads on later opens to detect a mismatch. INSERT OR REPLACE keeps a single
        // row at that fixed id even if createAllTables runs again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ad8e385e7cc9f995b1ea47fe4651a64')")
      }

      // Drops the nine entity tables but leaves room_master_table in place. When Room rebuilds the
      // file from scratch, createAllTables runs after this and rewrites the identity row.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `rides`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_points`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `telemetry_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_finish_outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `ride_track_points`")
        connection.execSQL("DROP TABLE IF EXISTS `device_flash_telemetry`")
        connection.execSQL("DROP TABLE IF EXISTS `rider_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `posture_calibration`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // SQLite leaves foreign-key enforcement off on each new connection, so it is switched on
        // at every open. Without it, the ride_points cascade and reference check would not run.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Prepares the invalidation tracker on this connection, so that writes to the nine tables
        // reach the observers of the tracker built in createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Removes full-text-search sync triggers before migrations change any tables. This schema
        // declares no FTS tables, as the empty shadow-table map in createInvalidationTracker also
        // shows.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Checks the nine tables one at a time, in the DDL's order. For each table it builds the
      // expected TableInfo, reads the live one and compares the two. The first mismatch returns a
      // failed result naming the table and entity class, and the remaining tables are not checked.
      // Success comes only after all nine match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Column arguments are name, SQL type, not-null flag, position in the primary key, default
        // value and origin. The position is 0 for a non-key column, and 1 and up for key columns
        // in key order, so id here is the sole key column at position 1.
        val _columnsRides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRides.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("endTime", TableInfo.Column("endTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("distanceMeters", TableInfo.Column("distanceMeters", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("durationSecs", TableInfo.Column("durationSecs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("avgSpeedMps", TableInfo.Column("avgSpeedMps", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("startLat", TableInfo.Column("startLat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("startLng", TableInfo.Column("startLng", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("endLat", TableInfo.Column("endLat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRides.put("endLng", TableInfo.Column("endLng", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // rides declares no foreign keys or indices, so both sets stay empty and the live table
        // must have none either.
        val _foreignKeysRides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRides: TableInfo = TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides)
        val _existingRides: TableInfo = read(connection, "rides")
        // equals compares the table name, columns, foreign keys and indices. One extra, missing,
        // retyped or nullability-changed column on disk is enough to fail.
        if (!_infoRides.equals(_existingRides)) {
          // The message holds the entity class, the expected layout and the layout found, so a
          // failure shows exactly which table differs and how.
          return RoomOpenDelegate.ValidationResult(false, """
              |rides(com.valvivio.novuto.core.data.RideEntity).
              | Expected:
              |""".trimMargin() + _infoRides + """
              |
              | Found:
              |""".trimMargin() + _existingRides)
        }
        val _columnsRidePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRidePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("rideId", TableInfo.Column("rideId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRidePoints.put("speedMps", TableInfo.Column("speedMps", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRidePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are referenced table, ON DELETE action, ON UPDATE action, local columns and
        // referenced columns, matching the DDL's ON DELETE CASCADE and ON UPDATE NO ACTION.
        // Changing either action in the DDL without changing it here fails validation.
        _foreignKeysRidePoints.add(TableInfo.ForeignKey("rides", "CASCADE", "NO ACTION",
            listOf("rideId"), listOf("id")))
        val _indicesRidePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders. false matches the DDL's
        // plain CREATE INDEX rather than CREATE UNIQUE INDEX.
        _indicesRidePoints.add(TableInfo.Index("index_ride_points_rideId", false,
            listOf("rideId"), listOf("ASC")))
        val _infoRidePoints: TableInfo = TableInfo("ride_points", _columnsRidePoints,
            _foreignKeysRidePoints, _indicesRidePoints)
        val _existingRidePoints: TableInfo = read(connection, "ride_points")
        if (!_infoRidePoints.equals(_existingRidePoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_points(com.valvivio.novuto.core.data.RidePointEntity).
              | Expected:
              |""".trimMargin() + _infoRidePoints + """
              |
              | Found:
              |""".trimMargin() + _existingRidePoints)
        }
        // businessId sits at key position 1 even though it lacks AUTOINCREMENT. Each not-null flag
        // below must mirror the DDL: for example, true for status and false for pausedAtMs.
        val _columnsRideSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideSessions.put("businessId", TableInfo.Column("businessId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("telemetryId", TableInfo.Column("telemetryId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("deviceOrder", TableInfo.Column("deviceOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("deviceSn", TableInfo.Column("deviceSn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("sessionKey", TableInfo.Column("sessionKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("startTime", TableInfo.Column("startTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("startDataFormat", TableInfo.Column("startDataFormat", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("pausedDurationMs", TableInfo.Column("pausedDurationMs", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false matches the missing NOT NULL on this column in the DDL. The three acceleration
        // baselines and pendingServerAction follow the same rule.
        _columnsRideSessions.put("pausedAtMs", TableInfo.Column("pausedAtMs", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("accelerationBaselineAx",
            TableInfo.Column("accelerationBaselineAx", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("accelerationBaselineAy",
            TableInfo.Column("accelerationBaselineAy", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("accelerationBaselineAz",
            TableInfo.Column("accelerationBaselineAz", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideSessions.put("pendingServerAction", TableInfo.Column("pendingServerAction",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRideSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideSessions.add(TableInfo.Index("index_ride_sessions_telemetryId", false,
            listOf("telemetryId"), listOf("ASC")))
        _indicesRideSessions.add(TableInfo.Index("index_ride_sessions_sessionKey", false,
            listOf("sessionKey"), listOf("ASC")))
        val _infoRideSessions: TableInfo = TableInfo("ride_sessions", _columnsRideSessions,
            _foreignKeysRideSessions, _indicesRideSessions)
        val _existingRideSessions: TableInfo = read(connection, "ride_sessions")
        if (!_infoRideSessions.equals(_existingRideSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_sessions(com.valvivio.novuto.core.data.telemetry.RideSessionEntity).
              | Expected:
              |""".trimMargin() + _infoRideSessions + """
              |
              | Found:
              |""".trimMargin() + _existingRideSessions)
        }
        val _columnsTelemetryOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTelemetryOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // sessionId is nullable in both the DDL and this check, so outbox rows without a session
        // still pass validation.
        _columnsTelemetryOutbox.put("sessionId", TableInfo.Column("sessionId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("deviceSn", TableInfo.Column("deviceSn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("dataType", TableInfo.Column("dataType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTelemetryOutbox.put("nextRetryTime", TableInfo.Column("nextRetryTime", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTelemetryOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTelemetryOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTelemetryOutbox.add(TableInfo.Index("index_telemetry_outbox_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        // Column order in the list matters. dataType, nextRetryTime and createTime must appear in
        // the same order as in the CREATE INDEX statement, each ascending.
        _indicesTelemetryOutbox.add(TableInfo.Index("index_telemetry_outbox_dataType_nextRetryTime_createTime",
            false, listOf("dataType", "nextRetryTime", "createTime"), listOf("ASC", "ASC", "ASC")))
        val _infoTelemetryOutbox: TableInfo = TableInfo("telemetry_outbox", _columnsTelemetryOutbox,
            _foreignKeysTelemetryOutbox, _indicesTelemetryOutbox)
        val _existingTelemetryOutbox: TableInfo = read(connection, "telemetry_outbox")
        if (!_infoTelemetryOutbox.equals(_existingTelemetryOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |telemetry_outbox(com.valvivio.novuto.core.data.telemetry.TelemetryOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoTelemetryOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingTelemetryOutbox)
        }
        // businessId is again the single key column at position 1, mirroring PRIMARY
        // KEY(businessId) in the ride_finish_outbox DDL.
        val _columnsRideFinishOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRideFinishOutbox.put("businessId", TableInfo.Column("businessId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideFinishOutbox.put("requestJson", TableInfo.Column("requestJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideFinishOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideFinishOutbox.put("nextRetryTime", TableInfo.Column("nextRetryTime", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideFinishOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideFinishOutbox.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // lastError is the one column checked as nullable in this table.
        _columnsRideFinishOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRideFinishOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideFinishOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideFinishOutbox.add(TableInfo.Index("index_ride_finish_outbox_syncStatus_nextRetryTime_createdAt",
            false, listOf("syncStatus", "nextRetryTime", "createdAt"), listOf("ASC", "ASC", "ASC")))
        val _infoRideFinishOutbox: TableInfo = TableInfo("ride_finish_outbox",
            _columnsRideFinishOutbox, _foreignKeysRideFinishOutbox, _indicesRideFinishOutbox)
        val _existingRideFinishOutbox: TableInfo = read(connection, "ride_finish_outbox")
        if (!_infoRideFinishOutbox.equals(_existingRideFinishOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_finish_outbox(com.valvivio.novuto.core.data.telemetry.RideFinishOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoRideFinishOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingRideFinishOutbox)
        }
        val _columnsRideTrackPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Worked example of a composite key: PRIMARY KEY(sessionId, timestamp) gives sessionId
        // position 1 and timestamp position 2. Swapping them in the DDL would change the positions
        // read from disk and fail this check.
        _columnsRideTrackPoints.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideTrackPoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRideTrackPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRideTrackPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRideTrackPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRideTrackPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRideTrackPoints.add(TableInfo.Index("index_ride_track_points_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        val _infoRideTrackPoints: TableInfo = TableInfo("ride_track_points",
            _columnsRideTrackPoints, _foreignKeysRideTrackPoints, _indicesRideTrackPoints)
        val _existingRideTrackPoints: TableInfo = read(connection, "ride_track_points")
        if (!_infoRideTrackPoints.equals(_existingRideTrackPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ride_track_points(com.valvivio.novuto.core.data.telemetry.RideTrackPointEntity).
              | Expected:
              |""".trimMargin() + _infoRideTrackPoints + """
              |
              | Found:
              |""".trimMargin() + _existingRideTrackPoints)
        }
        val _columnsDeviceFlashTelemetry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Three key columns get positions 1, 2 and 3, in the order of PRIMARY KEY(deviceSn,
        // deviceRideOrder, timestamp).
        _columnsDeviceFlashTelemetry.put("deviceSn", TableInfo.Column("deviceSn", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("deviceRideOrder", TableInfo.Column("deviceRideOrder",
            "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true,
            3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDeviceFlashTelemetry.put("nextRetryTime", TableInfo.Column("nextRetryTime",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDeviceFlashTelemetry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDeviceFlashTelemetry: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only index expected on this table; the three key columns need no separate entry
        // because the primary key covers them.
        _indicesDeviceFlashTelemetry.add(TableInfo.Index("index_device_flash_telemetry_nextRetryTime",
            false, listOf("nextRetryTime"), listOf("ASC")))
        val _infoDeviceFlashTelemetry: TableInfo = TableInfo("device_flash_telemetry",
            _columnsDeviceFlashTelemetry, _foreignKeysDeviceFlashTelemetry,
            _indicesDeviceFlashTelemetry)
        val _existingDeviceFlashTelemetry: TableInfo = read(connection, "device_flash_telemetry")
        if (!_infoDeviceFlashTelemetry.equals(_existingDeviceFlashTelemetry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |device_flash_telemetry(com.valvivio.novuto.core.data.telemetry.DeviceFlashTelemetryEntity).
              | Expected:
              |""".trimMargin() + _infoDeviceFlashTelemetry + """
              |
              | Found:
              |""".trimMargin() + _existingDeviceFlashTelemetry)
        }
        // rider_profile declares no foreign keys or indices, so only its seven columns decide the
        // match.
        val _columnsRiderProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRiderProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("gender", TableInfo.Column("gender", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("weightKg", TableInfo.Column("weightKg", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("heightCm", TableInfo.Column("heightCm", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("ageYears", TableInfo.Column("ageYears", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRiderProfile.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRiderProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRiderProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRiderProfile: TableInfo = TableInfo("rider_profile", _columnsRiderProfile,
            _foreignKeysRiderProfile, _indicesRiderProfile)
        val _existingRiderProfile: TableInfo = read(connection, "rider_profile")
        if (!_infoRiderProfile.equals(_existingRiderProfile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rider_profile(com.valvivio.novuto.core.data.profile.RiderProfileEntity).
              | Expected:
              |""".trimMargin() + _infoRiderProfile + """
              |
              | Found:
              |""".trimMargin() + _existingRiderProfile)
        }
        // posture_calibration is the last table checked, and passing it leads straight to the
        // success result.
        val _columnsPostureCalibration: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPostureCalibration.put("deviceSn", TableInfo.Column("deviceSn", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        // completed is checked as a not-null INTEGER, the same as in the DDL.
        _columnsPostureCalibration.put("completed", TableInfo.Column("completed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPostureCalibration.put("updatedAtMillis", TableInfo.Column("updatedAtMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPostureCalibration: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPostureCalibration: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPostureCalibration: TableInfo = TableInfo("posture_calibration",
            _columnsPostureCalibration, _foreignKeysPostureCalibration, _indicesPostureCalibration)
        val _existingPostureCalibration: TableInfo = read(connection, "posture_calibration")
        if (!_infoPostureCalibration.equals(_existingPostureCalibration)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |posture_calibration(com.valvivio.novuto.core.data.calibration.PostureCalibrationEntity).
              | Expected:
              |""".trimMargin() + _infoPostureCalibration + """
              |
              | Found:
              |""".trimMargin() + _existingPostureCalibration)
        }
        // Reached only when all nine comparisons matched; success carries a null message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Deletes every row from all nine tables but keeps the tables themselves. true tells the base
   * class that this schema has foreign keys, so it can handle the reference from ride_points to
   * rides while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(true, "rides", "ride_points", "ride_sessions", "telemetry_outbox",
        "ride_finish_outbox", "ride_track_points", "device_flash_telemetry", "rider_profile",
        "posture_calibration")
  }

  /**
   * Registers all nine tables with the tracker, so a write to any of them notifies that table's
   * observers. The empty maps mean there are no FTS shadow tables and no views to map onto base
   * tables.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides", "ride_points",
        "ride_sessions", "telemetry_outbox", "ride_finish_outbox", "ride_track_points",
        "device_flash_telemetry", "rider_profile", "posture_calibration")
  }

  /**
   * Returns an empty set, so the builder needs no auto-migration spec instances.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class gives Room no automatic migrations.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached instance, creating it on the first call.
   */
  public override fun rideDao(): RideDao = _rideDao.value

  public override fun telemetryDao(): TelemetryDao = _telemetryDao.value

  public override fun riderProfileDao(): RiderProfileDao = _riderProfileDao.value

  public override fun postureCalibrationDao(): PostureCalibrationDao = _postureCalibrationDao.value

  /**
   * Maps each DAO interface to the type converter classes its implementation asks for. Room uses
   * this map to check that the converters registered on the builder cover every DAO.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TelemetryDao::class, TelemetryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RiderProfileDao::class, RiderProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PostureCalibrationDao::class,
        PostureCalibrationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The DAO initialisers of the lazy fields above, as plain functions (see [DatabaseInvoker]).
   */
  public companion object {
    /**
     * Each call builds a new RideDao_Impl for the given database. It is separate from the instance
     * cached by the lazy field, so two calls return two objects.
     */
    @JvmStatic
    public fun createRideDao(db: NovutoDatabase_Impl): RideDao = RideDao_Impl(db)

    /**
     * Builds a fresh TelemetryDao_Impl on every call, independent of the lazily cached one.
     */
    @JvmStatic
    public fun createTelemetryDao(db: NovutoDatabase_Impl): TelemetryDao = TelemetryDao_Impl(db)

    /**
     * Builds a fresh RiderProfileDao_Impl on every call, independent of the lazily cached one.
     */
    @JvmStatic
    public fun createRiderProfileDao(db: NovutoDatabase_Impl): RiderProfileDao = RiderProfileDao_Impl(db)

    /**
     * Builds a fresh PostureCalibrationDao_Impl on every call, independent of the lazily cached
     * one.
     */
    @JvmStatic
    public fun createPostureCalibrationDao(db: NovutoDatabase_Impl): PostureCalibrationDao =
        PostureCalibrationDao_Impl(db)
  }
}
