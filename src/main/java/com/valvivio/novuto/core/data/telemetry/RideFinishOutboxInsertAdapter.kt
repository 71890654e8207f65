/*
 * A Room insert adapter for the ride finish outbox. Its seven bind positions must stay in step
 * with the column order in createQuery.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class RideFinishOutboxInsertAdapter : EntityInsertAdapter<RideFinishOutboxEntity>() {
  /**
   * With OR IGNORE, a conflicting row is dropped and the existing row stays as it was, so its
   * retry state is not overwritten.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `ride_finish_outbox` (`businessId`,`requestJson`,`attemptCount`,`nextRetryTime`,`createdAt`,`syncStatus`,`lastError`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RideFinishOutboxEntity) {
    statement.bindLong(1, entity.businessId)
    statement.bindText(2, entity.requestJson)
    statement.bindLong(3, entity.attemptCount.toLong())
    statement.bindLong(4, entity.nextRetryTime)
    statement.bindLong(5, entity.createdAt)
    statement.bindText(6, entity.syncStatus)
    // lastError is nullable, so a missing value is stored as SQL NULL instead of text.
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpLastError)
    }
  }
}
