/*
 * A Room insert adapter for ride sessions. createQuery lists fourteen columns, and bind fills
 * positions 1 to 14 in that exact order. Reordering either side without the other would store
 * values under the wrong column.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class RideSessionInsertAdapter : EntityInsertAdapter<RideSessionEntity>() {
  /**
   * With OR REPLACE, a row that conflicts on a unique or primary key is deleted and this one is
   * inserted in its place. Saving a session again therefore overwrites every column, including
   * resetting nullable ones to NULL when they are null in the entity.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ride_sessions` (`businessId`,`telemetryId`,`deviceOrder`,`deviceSn`,`status`,`sessionKey`,`startTime`,`startDataFormat`,`pausedDurationMs`,`pausedAtMs`,`accelerationBaselineAx`,`accelerationBaselineAy`,`accelerationBaselineAz`,`pendingServerAction`)" +
          " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * The non-null fields are bound first. Every field from position 10 onward can be null and is
   * checked one by one.
   */
  protected override fun bind(statement: SQLiteStatement, entity: RideSessionEntity) {
    statement.bindLong(1, entity.businessId)
    statement.bindText(2, entity.telemetryId)
    statement.bindLong(3, entity.deviceOrder.toLong())
    statement.bindText(4, entity.deviceSn)
    statement.bindText(5, entity.status)
    statement.bindText(6, entity.sessionKey)
    statement.bindLong(7, entity.startTime)
    statement.bindLong(8, entity.startDataFormat.toLong())
    statement.bindLong(9, entity.pausedDurationMs)
    // When pausedAtMs is null, NULL is bound rather than a number.
    val _tmpPausedAtMs: Long? = entity.pausedAtMs
    if (_tmpPausedAtMs == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpPausedAtMs)
    }
    // Each acceleration baseline axis is nullable on its own, so one axis can be NULL while the
    // others hold values. Non-null Ints are widened to Long.
    val _tmpAccelerationBaselineAx: Int? = entity.accelerationBaselineAx
    if (_tmpAccelerationBaselineAx == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, _tmpAccelerationBaselineAx.toLong())
    }
    val _tmpAccelerationBaselineAy: Int? = entity.accelerationBaselineAy
    if (_tmpAccelerationBaselineAy == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpAccelerationBaselineAy.toLong())
    }
    val _tmpAccelerationBaselineAz: Int? = entity.accelerationBaselineAz
    if (_tmpAccelerationBaselineAz == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpAccelerationBaselineAz.toLong())
    }
    // pendingServerAction is stored as NULL when there is none.
    val _tmpPendingServerAction: String? = entity.pendingServerAction
    if (_tmpPendingServerAction == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpPendingServerAction)
    }
  }
}
