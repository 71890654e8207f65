/*
 * A Room insert adapter for device flash telemetry rows. createQuery supplies the SQL, and bind
 * fills its seven placeholders in the same order as the column list.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class DeviceFlashTelemetryInsertAdapter : EntityInsertAdapter<DeviceFlashTelemetryEntity>()
    {
  /**
   * With OR IGNORE, a row that breaks a unique or primary-key constraint is skipped without an
   * error.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `device_flash_telemetry` (`deviceSn`,`deviceRideOrder`,`timestamp`,`payloadJson`,`receivedAt`,`attemptCount`,`nextRetryTime`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DeviceFlashTelemetryEntity) {
    statement.bindText(1, entity.deviceSn)
    // Int fields are widened to Long because SQLiteStatement binds integers only as Long.
    statement.bindLong(2, entity.deviceRideOrder.toLong())
    statement.bindLong(3, entity.timestamp)
    statement.bindText(4, entity.payloadJson)
    statement.bindLong(5, entity.receivedAt)
    statement.bindLong(6, entity.attemptCount.toLong())
    statement.bindLong(7, entity.nextRetryTime)
  }
}
