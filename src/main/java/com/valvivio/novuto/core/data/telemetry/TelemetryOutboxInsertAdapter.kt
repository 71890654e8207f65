/*
 * A Room insert adapter for telemetry outbox rows. bind writes the id and the seven other fields
 * in the order that createQuery lists them.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class TelemetryOutboxInsertAdapter : EntityInsertAdapter<TelemetryOutboxEntity>() {
  /**
   * nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next row id. For example, id 0
   * is given a generated id, while a nonzero id such as 5 is stored as given. With OR ABORT, a
   * duplicate id fails the statement.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `telemetry_outbox` (`id`,`sessionId`,`deviceSn`,`dataType`,`payloadJson`,`createTime`,`attemptCount`,`nextRetryTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TelemetryOutboxEntity) {
    statement.bindLong(1, entity.id)
    // sessionId is optional, so a null value is bound as SQL NULL.
    val _tmpSessionId: Long? = entity.sessionId
    if (_tmpSessionId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpSessionId)
    }
    statement.bindText(3, entity.deviceSn)
    statement.bindText(4, entity.dataType)
    statement.bindText(5, entity.payloadJson)
    statement.bindLong(6, entity.createTime)
    statement.bindLong(7, entity.attemptCount.toLong())
    statement.bindLong(8, entity.nextRetryTime)
  }
}
