/*
 * Reads and writes five SQLite tables, ride_sessions, telemetry_outbox, ride_finish_outbox,
 * device_flash_telemetry and ride_track_points, through the RoomDatabase passed in. Each query
 * method borrows a connection through performSuspending, prepares its SQL, binds arguments in
 * placeholder order, maps rows into entities by column positions looked up by name, and closes the
 * statement in a finally block. Inserts go through five adapter objects made once in init, and the
 * two deletes keyed by a single Long share runQuery. The outbox tables hold attemptCount and
 * nextRetryTime: the due queries compare nextRetryTime with a now the caller passes, and the retry
 * updates overwrite both with values the caller computes. Four methods run TelemetryDao's own
 * bodies inside one transaction.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ClassName", "LocalVariableName", "FunctionName", "RemoveRedundantQualifierName",
    "UNCHECKED_CAST", "RedundantVisibilityModifier")
public class TelemetryDao_Impl(
  __db: RoomDatabase,
) : TelemetryDao {
  /**
   * The only database handle; every method, including the transactional wrappers, works through
   * it.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfDeviceFlashTelemetryEntity: EntityInsertAdapter<DeviceFlashTelemetryEntity>

  private val __insertAdapterOfRideTrackPointEntity: EntityInsertAdapter<RideTrackPointEntity>

  private val __insertAdapterOfRideFinishOutboxEntity: EntityInsertAdapter<RideFinishOutboxEntity>

  private val __insertAdapterOfRideSessionEntity: EntityInsertAdapter<RideSessionEntity>

  private val __insertAdapterOfTelemetryOutboxEntity: EntityInsertAdapter<TelemetryOutboxEntity>
  init {
    this.__db = __db
    // Each adapter is created once here and reused for every insert of its entity type.
    this.__insertAdapterOfDeviceFlashTelemetryEntity = DeviceFlashTelemetryInsertAdapter()
    this.__insertAdapterOfRideTrackPointEntity = RideTrackPointInsertAdapter()
    this.__insertAdapterOfRideFinishOutboxEntity = RideFinishOutboxInsertAdapter()
    this.__insertAdapterOfRideSessionEntity = RideSessionInsertAdapter()
    this.__insertAdapterOfTelemetryOutboxEntity = TelemetryOutboxInsertAdapter()
  }

  /**
   * Picks the session with the latest startTime; when two share it SQLite may return either, and
   * an empty table yields null.
   */
  public override suspend fun currentSession(): RideSessionEntity? {
    val _sql: String = "SELECT * FROM ride_sessions ORDER BY startTime DESC LIMIT 1"
    // Read-only true and in-transaction false, as for every read here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name on the prepared statement, so the mapping does not
        // depend on the table's column order; a renamed or missing column throws here.
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfTelemetryId: Int = getColumnIndexOrThrow(_stmt, "telemetryId")
        val _columnIndexOfDeviceOrder: Int = getColumnIndexOrThrow(_stmt, "deviceOrder")
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfStartDataFormat: Int = getColumnIndexOrThrow(_stmt, "startDataFormat")
        val _columnIndexOfPausedDurationMs: Int = getColumnIndexOrThrow(_stmt, "pausedDurationMs")
        val _columnIndexOfPausedAtMs: Int = getColumnIndexOrThrow(_stmt, "pausedAtMs")
        val _columnIndexOfAccelerationBaselineAx: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAx")
        val _columnIndexOfAccelerationBaselineAy: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAy")
        val _columnIndexOfAccelerationBaselineAz: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAz")
        val _columnIndexOfPendingServerAction: Int = getColumnIndexOrThrow(_stmt, "pendingServerAction")
        val _result: RideSessionEntity?
        if (_stmt.step()) {
          val _tmpBusinessId: Long
          _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          val _tmpTelemetryId: String
          _tmpTelemetryId = _stmt.getText(_columnIndexOfTelemetryId)
          val _tmpDeviceOrder: Int
          _tmpDeviceOrder = _stmt.getLong(_columnIndexOfDeviceOrder).toInt()
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSessionKey: String
          _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpStartDataFormat: Int
          _tmpStartDataFormat = _stmt.getLong(_columnIndexOfStartDataFormat).toInt()
          val _tmpPausedDurationMs: Long
          _tmpPausedDurationMs = _stmt.getLong(_columnIndexOfPausedDurationMs)
          // Nullable columns are tested with isNull first because getLong on SQL NULL reads as 0,
          // so without the check a NULL pausedAtMs would come back as 0 rather than null.
          val _tmpPausedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfPausedAtMs)) {
            _tmpPausedAtMs = null
          } else {
            _tmpPausedAtMs = _stmt.getLong(_columnIndexOfPausedAtMs)
          }
          // The three acceleration baselines follow the same rule, each becoming null on its own.
          val _tmpAccelerationBaselineAx: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAx)) {
            _tmpAccelerationBaselineAx = null
          } else {
            _tmpAccelerationBaselineAx = _stmt.getLong(_columnIndexOfAccelerationBaselineAx).toInt()
          }
          val _tmpAccelerationBaselineAy: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAy)) {
            _tmpAccelerationBaselineAy = null
          } else {
            _tmpAccelerationBaselineAy = _stmt.getLong(_columnIndexOfAccelerationBaselineAy).toInt()
          }
          val _tmpAccelerationBaselineAz: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAz)) {
            _tmpAccelerationBaselineAz = null
          } else {
            _tmpAccelerationBaselineAz = _stmt.getLong(_columnIndexOfAccelerationBaselineAz).toInt()
          }
          val _tmpPendingServerAction: String?
          if (_stmt.isNull(_columnIndexOfPendingServerAction)) {
            _tmpPendingServerAction = null
          } else {
            _tmpPendingServerAction = _stmt.getText(_columnIndexOfPendingServerAction)
          }
          // Arguments are positional and must match RideSessionEntity's constructor order; session
          // repeats this same mapping, so a change has to be made in both.
          _result = RideSessionEntity(_tmpBusinessId,_tmpTelemetryId,_tmpDeviceOrder,_tmpDeviceSn,_tmpStatus,_tmpSessionKey,_tmpStartTime,_tmpStartDataFormat,_tmpPausedDurationMs,_tmpPausedAtMs,_tmpAccelerationBaselineAx,_tmpAccelerationBaselineAy,_tmpAccelerationBaselineAz,_tmpPendingServerAction)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even if a column read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Counts every outbox row, whatever its session, type or retry time.
   */
  public override suspend fun outboxCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM telemetry_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns one row even for an empty table, where it is 0; the else branch covers
        // a step that finds none.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single count column, narrowed from Long with toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows whose sessionId is NULL never satisfy sessionId = ?, so this overload leaves them out
   * even though the unfiltered count includes them.
   */
  public override suspend fun outboxCount(sessionId: Long, dataType: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM telemetry_outbox WHERE sessionId = ? AND dataType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Indexes follow the placeholders: 1 is sessionId, 2 is dataType.
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, dataType)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's rows of one type oldest first by createTime, without looking at
   * nextRetryTime, so rows still waiting for a retry are included too.
   */
  public override suspend fun outboxForSession(sessionId: Long, dataType: String, limit: Int): List<TelemetryOutboxEntity> {
    val _sql: String = "SELECT * FROM telemetry_outbox WHERE sessionId = ? AND dataType = ? ORDER BY createTime ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, dataType)
        _argIndex = 3
        // LIMIT takes the caller's value as given: 0 returns no rows, and in SQLite a negative
        // limit returns every matching row.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfDataType: Int = getColumnIndexOrThrow(_stmt, "dataType")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        // Rows are appended in step order, which is the ORDER BY createTime order.
        val _result: MutableList<TelemetryOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TelemetryOutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // sessionId is nullable in the outbox and gets the same isNull test as the session's
          // nullable columns.
          val _tmpSessionId: Long?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          }
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpDataType: String
          _tmpDataType = _stmt.getText(_columnIndexOfDataType)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          _item = TelemetryOutboxEntity(_tmpId,_tmpSessionId,_tmpDeviceSn,_tmpDataType,_tmpPayloadJson,_tmpCreateTime,_tmpAttemptCount,_tmpNextRetryTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A row is due when nextRetryTime <= now: with nextRetryTime 5000, now 5000 returns it and now
   * 4999 does not. Rows of every session are considered, including those with no sessionId.
   */
  public override suspend fun dueOutbox(dataType: String, now: Long, limit: Int): List<TelemetryOutboxEntity> {
    val _sql: String = "SELECT * FROM telemetry_outbox WHERE dataType = ? AND nextRetryTime <= ? ORDER BY createTime ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, dataType)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfDataType: Int = getColumnIndexOrThrow(_stmt, "dataType")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        val _result: MutableList<TelemetryOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TelemetryOutboxEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long?
          if (_stmt.isNull(_columnIndexOfSessionId)) {
            _tmpSessionId = null
          } else {
            _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          }
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpDataType: String
          _tmpDataType = _stmt.getText(_columnIndexOfDataType)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          _item = TelemetryOutboxEntity(_tmpId,_tmpSessionId,_tmpDeviceSn,_tmpDataType,_tmpPayloadJson,_tmpCreateTime,_tmpAttemptCount,_tmpNextRetryTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose syncStatus is the literal 'pending' and whose retry time has come are
   * returned, oldest createdAt first; there is no LIMIT, so the whole backlog comes back in one
   * list.
   */
  public override suspend fun dueFinishOutbox(now: Long): List<RideFinishOutboxEntity> {
    val _sql: String = "SELECT * FROM ride_finish_outbox WHERE syncStatus = 'pending' AND nextRetryTime <= ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        // lastError is the only nullable column of this table.
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<RideFinishOutboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideFinishOutboxEntity
          val _tmpBusinessId: Long
          _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item = RideFinishOutboxEntity(_tmpBusinessId,_tmpRequestJson,_tmpAttemptCount,_tmpNextRetryTime,_tmpCreatedAt,_tmpSyncStatus,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every finish-outbox row, including those not 'pending' or not yet due, so it can exceed
   * the size of dueFinishOutbox's list.
   */
  public override suspend fun finishOutboxCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM ride_finish_outbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a row up by businessId whatever its syncStatus or retry time; null when none matches.
   */
  public override suspend fun finishOutbox(businessId: Long): RideFinishOutboxEntity? {
    val _sql: String = "SELECT * FROM ride_finish_outbox WHERE businessId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, businessId)
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfRequestJson: Int = getColumnIndexOrThrow(_stmt, "requestJson")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: RideFinishOutboxEntity?
        if (_stmt.step()) {
          val _tmpBusinessId: Long
          _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          val _tmpRequestJson: String
          _tmpRequestJson = _stmt.getText(_columnIndexOfRequestJson)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = RideFinishOutboxEntity(_tmpBusinessId,_tmpRequestJson,_tmpAttemptCount,_tmpNextRetryTime,_tmpCreatedAt,_tmpSyncStatus,_tmpLastError)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * deviceSn, deviceRideOrder and timestamp together pick the row; deleteFlashTelemetry and
   * markFlashTelemetryForRetry address rows by the same three values.
   */
  public override suspend fun flashTelemetry(deviceSn: String, deviceRideOrder: Int, timestamp: Long): DeviceFlashTelemetryEntity? {
    val _sql: String = "SELECT * FROM device_flash_telemetry WHERE deviceSn = ? AND deviceRideOrder = ? AND timestamp = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceSn)
        _argIndex = 2
        _stmt.bindLong(_argIndex, deviceRideOrder.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, timestamp)
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfDeviceRideOrder: Int = getColumnIndexOrThrow(_stmt, "deviceRideOrder")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        val _result: DeviceFlashTelemetryEntity?
        if (_stmt.step()) {
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpDeviceRideOrder: Int
          _tmpDeviceRideOrder = _stmt.getLong(_columnIndexOfDeviceRideOrder).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          _result = DeviceFlashTelemetryEntity(_tmpDeviceSn,_tmpDeviceRideOrder,_tmpTimestamp,_tmpPayloadJson,_tmpReceivedAt,_tmpAttemptCount,_tmpNextRetryTime)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The parameters arrive as (limit, now) but the SQL needs now first, so index 1 binds now and
   * index 2 binds limit; bind order follows the placeholders, not the signature.
   */
  public override suspend fun dueFlashTelemetry(limit: Int, now: Long): List<DeviceFlashTelemetryEntity> {
    val _sql: String = "SELECT * FROM device_flash_telemetry WHERE nextRetryTime <= ? ORDER BY receivedAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfDeviceRideOrder: Int = getColumnIndexOrThrow(_stmt, "deviceRideOrder")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attemptCount")
        val _columnIndexOfNextRetryTime: Int = getColumnIndexOrThrow(_stmt, "nextRetryTime")
        // Rows are collected oldest receivedAt first, at most limit of them.
        val _result: MutableList<DeviceFlashTelemetryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceFlashTelemetryEntity
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpDeviceRideOrder: Int
          _tmpDeviceRideOrder = _stmt.getLong(_columnIndexOfDeviceRideOrder).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextRetryTime: Long
          _tmpNextRetryTime = _stmt.getLong(_columnIndexOfNextRetryTime)
          _item = DeviceFlashTelemetryEntity(_tmpDeviceSn,_tmpDeviceRideOrder,_tmpTimestamp,_tmpPayloadJson,_tmpReceivedAt,_tmpAttemptCount,_tmpNextRetryTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Write flags (read-only false, in-transaction true) wrap the insert in a transaction; the
   * result is the rowid SQLite reports for the inserted row.
   */
  public override suspend fun insertFlashTelemetry(entity: DeviceFlashTelemetryEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDeviceFlashTelemetryEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * Removes the row matching all three values; a key that matches nothing is not an error, and the
   * number of deleted rows is not reported.
   */
  public override suspend fun deleteFlashTelemetry(deviceSn: String, deviceRideOrder: Int, timestamp: Long): Unit {
    val _sql: String = "DELETE FROM device_flash_telemetry WHERE deviceSn = ? AND deviceRideOrder = ? AND timestamp = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceSn)
        _argIndex = 2
        _stmt.bindLong(_argIndex, deviceRideOrder.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * attemptCount and nextRetryTime are written as passed, not incremented here, so the caller
   * computes the next attempt number and time.
   */
  public override suspend fun markFlashTelemetryForRetry(deviceSn: String, deviceRideOrder: Int, timestamp: Long, attemptCount: Int, nextRetryTime: Long): Unit {
    val _sql: String = "UPDATE device_flash_telemetry SET attemptCount = ?, nextRetryTime = ? WHERE deviceSn = ? AND deviceRideOrder = ? AND timestamp = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SET values take indexes 1 and 2, the three WHERE values indexes 3 to 5.
        _stmt.bindLong(_argIndex, attemptCount.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextRetryTime)
        _argIndex = 3
        _stmt.bindText(_argIndex, deviceSn)
        _argIndex = 4
        _stmt.bindLong(_argIndex, deviceRideOrder.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, timestamp)
        // One step runs the UPDATE; a key that matches no row changes nothing.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All points are written in one transaction, so an exception on one rolls back the batch; an
   * empty list writes nothing.
   */
  public override suspend fun insertTrackPoints(points: List<RideTrackPointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideTrackPointEntity.insert(_connection, points)
  }

  /**
   * The sessionId argument is matched against the businessId column, and at most one row is read.
   */
  public override suspend fun session(sessionId: Long): RideSessionEntity? {
    val _sql: String = "SELECT * FROM ride_sessions WHERE businessId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfBusinessId: Int = getColumnIndexOrThrow(_stmt, "businessId")
        val _columnIndexOfTelemetryId: Int = getColumnIndexOrThrow(_stmt, "telemetryId")
        val _columnIndexOfDeviceOrder: Int = getColumnIndexOrThrow(_stmt, "deviceOrder")
        val _columnIndexOfDeviceSn: Int = getColumnIndexOrThrow(_stmt, "deviceSn")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSessionKey: Int = getColumnIndexOrThrow(_stmt, "sessionKey")
        val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
        val _columnIndexOfStartDataFormat: Int = getColumnIndexOrThrow(_stmt, "startDataFormat")
        val _columnIndexOfPausedDurationMs: Int = getColumnIndexOrThrow(_stmt, "pausedDurationMs")
        val _columnIndexOfPausedAtMs: Int = getColumnIndexOrThrow(_stmt, "pausedAtMs")
        val _columnIndexOfAccelerationBaselineAx: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAx")
        val _columnIndexOfAccelerationBaselineAy: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAy")
        val _columnIndexOfAccelerationBaselineAz: Int = getColumnIndexOrThrow(_stmt, "accelerationBaselineAz")
        val _columnIndexOfPendingServerAction: Int = getColumnIndexOrThrow(_stmt, "pendingServerAction")
        val _result: RideSessionEntity?
        if (_stmt.step()) {
          val _tmpBusinessId: Long
          _tmpBusinessId = _stmt.getLong(_columnIndexOfBusinessId)
          val _tmpTelemetryId: String
          _tmpTelemetryId = _stmt.getText(_columnIndexOfTelemetryId)
          val _tmpDeviceOrder: Int
          _tmpDeviceOrder = _stmt.getLong(_columnIndexOfDeviceOrder).toInt()
          val _tmpDeviceSn: String
          _tmpDeviceSn = _stmt.getText(_columnIndexOfDeviceSn)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSessionKey: String
          _tmpSessionKey = _stmt.getText(_columnIndexOfSessionKey)
          val _tmpStartTime: Long
          _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
          val _tmpStartDataFormat: Int
          _tmpStartDataFormat = _stmt.getLong(_columnIndexOfStartDataFormat).toInt()
          val _tmpPausedDurationMs: Long
          _tmpPausedDurationMs = _stmt.getLong(_columnIndexOfPausedDurationMs)
          val _tmpPausedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfPausedAtMs)) {
            _tmpPausedAtMs = null
          } else {
            _tmpPausedAtMs = _stmt.getLong(_columnIndexOfPausedAtMs)
          }
          val _tmpAccelerationBaselineAx: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAx)) {
            _tmpAccelerationBaselineAx = null
          } else {
            _tmpAccelerationBaselineAx = _stmt.getLong(_columnIndexOfAccelerationBaselineAx).toInt()
          }
          val _tmpAccelerationBaselineAy: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAy)) {
            _tmpAccelerationBaselineAy = null
          } else {
            _tmpAccelerationBaselineAy = _stmt.getLong(_columnIndexOfAccelerationBaselineAy).toInt()
          }
          val _tmpAccelerationBaselineAz: Int?
          if (_stmt.isNull(_columnIndexOfAccelerationBaselineAz)) {
            _tmpAccelerationBaselineAz = null
          } else {
            _tmpAccelerationBaselineAz = _stmt.getLong(_columnIndexOfAccelerationBaselineAz).toInt()
          }
          val _tmpPendingServerAction: String?
          if (_stmt.isNull(_columnIndexOfPendingServerAction)) {
            _tmpPendingServerAction = null
          } else {
            _tmpPendingServerAction = _stmt.getText(_columnIndexOfPendingServerAction)
          }
          _result = RideSessionEntity(_tmpBusinessId,_tmpTelemetryId,_tmpDeviceOrder,_tmpDeviceSn,_tmpStatus,_tmpSessionKey,_tmpStartTime,_tmpStartDataFormat,_tmpPausedDurationMs,_tmpPausedAtMs,_tmpAccelerationBaselineAx,_tmpAccelerationBaselineAy,_tmpAccelerationBaselineAz,_tmpPendingServerAction)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes one finish-outbox row through its adapter inside a write transaction; nothing is
   * returned.
   */
  public override suspend fun insertFinishOutbox(entity: RideFinishOutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideFinishOutboxEntity.insert(_connection, entity)
  }

  /**
   * Only attemptCount and nextRetryTime change: syncStatus and lastError stay as they were, so a
   * pending row stays pending and is due again once now reaches the new nextRetryTime.
   */
  public override suspend fun markFinishOutboxForRetry(businessId: Long, attemptCount: Int, nextRetryTime: Long): Unit {
    val _sql: String = "UPDATE ride_finish_outbox SET attemptCount = ?, nextRetryTime = ? WHERE businessId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptCount.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextRetryTime)
        _argIndex = 3
        _stmt.bindLong(_argIndex, businessId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFinishOutbox(businessId: Long): Unit {
    val _sql: String = "DELETE FROM ride_finish_outbox WHERE businessId = ?"
    // The write flags open a transaction before runQuery uses the lent connection.
    return performSuspending(__db, false, true) { _connection ->
      runQuery(_sql, businessId, _connection)
    }
  }

  /**
   * super@TelemetryDao_Impl calls the body declared in TelemetryDao, and
   * performInTransactionSuspending runs it in one transaction, so the DAO writes it makes commit
   * together or, if it throws, roll back together.
   */
  public override suspend fun markFinishOutboxForRetryWithError(businessId: Long, attemptCount: Int, nextRetryTime: Long, errorMessage: String): Unit = performInTransactionSuspending(__db) {
    super@TelemetryDao_Impl.markFinishOutboxForRetryWithError(businessId, attemptCount, nextRetryTime, errorMessage)
  }

  /**
   * Same transactional wrapping of TelemetryDao's body as markFinishOutboxForRetryWithError.
   */
  public override suspend fun markFinishOutboxTerminal(businessId: Long, errorMessage: String): Unit = performInTransactionSuspending(__db) {
    super@TelemetryDao_Impl.markFinishOutboxTerminal(businessId, errorMessage)
  }

  /**
   * Writes the session row through its adapter inside a write transaction.
   */
  public override suspend fun saveSession(entity: RideSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRideSessionEntity.insert(_connection, entity)
  }

  /**
   * Returns the rowid SQLite reports for the new outbox row.
   */
  public override suspend fun enqueueOutbox(entity: TelemetryOutboxEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTelemetryOutboxEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The SQL text is built before a connection is taken because it depends only on how many ids
   * there are.
   */
  public override suspend fun deleteOutbox(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM telemetry_outbox WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one comma-separated ? per id: for ids [4, 9, 12] the statement
    // reads IN (?,?,?) and indexes 1, 2, 3 bind 4, 9, 12. An empty list gives IN (), which SQLite
    // accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The index starts at 1 and rises once per id in list order, so each id lands on its own
        // placeholder; a duplicate id just binds the same value twice.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step deletes every matching id at once.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the ride_sessions row whose businessId equals sessionId.
   */
  public override suspend fun deleteSession(sessionId: Long): Unit {
    val _sql: String = "DELETE FROM ride_sessions WHERE businessId = ?"
    return performSuspending(__db, false, true) { _connection ->
      runQuery(_sql, sessionId, _connection)
    }
  }

  /**
   * Addresses one outbox row by id; attemptCount and nextRetryTime are written as the caller
   * passes them.
   */
  public override suspend fun markOutboxForRetry(id: Long, attemptCount: Int, nextRetryTime: Long): Unit {
    val _sql: String = "UPDATE telemetry_outbox SET attemptCount = ?, nextRetryTime = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptCount.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, nextRetryTime)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs TelemetryDao's body for completing a finish-outbox row inside one transaction.
   */
  public override suspend fun completeFinishOutbox(businessId: Long): Unit = performInTransactionSuspending(__db) {
    super@TelemetryDao_Impl.completeFinishOutbox(businessId)
  }

  /**
   * Runs TelemetryDao's body in one transaction, so the writes it makes with session and outbox
   * commit or roll back together.
   */
  public override suspend fun saveSessionAndInsertFinishOutbox(session: RideSessionEntity, outbox: RideFinishOutboxEntity): Unit = performInTransactionSuspending(__db) {
    super@TelemetryDao_Impl.saveSessionAndInsertFinishOutbox(session, outbox)
  }

  /**
   * Returns a session's points oldest timestamp first; an unknown sessionId gives an empty list.
   */
  public override suspend fun trackPoints(sessionId: Long): List<RideTrackPointEntity> {
    val _sql: String = "SELECT * FROM ride_track_points WHERE sessionId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _result: MutableList<RideTrackPointEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideTrackPointEntity
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          _item = RideTrackPointEntity(_tmpSessionId,_tmpTimestamp,_tmpLatitude,_tmpLongitude)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are declared; every column maps to a Long, Int, Double or String,
     * nullable or not.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    /**
     * The shared body of the write queries that take one Long key (deleteFinishOutbox,
     * deleteSession).
     */
    @JvmStatic
    public fun runQuery(_sql: String, key: Long, _connection: SQLiteConnection) {
      // The caller supplies the connection, so this runs inside whatever performSuspending scope
      // lent it; the SQL must have exactly one ? placeholder, bound at index 1 to key, and a
      // single step executes it.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, key)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
