/*
 * A Room insert adapter for ride track points, binding the session id, the timestamp and the
 * coordinates.
 */
package com.valvivio.novuto.core.data.telemetry

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class RideTrackPointInsertAdapter : EntityInsertAdapter<RideTrackPointEntity>() {
  /**
   * With OR REPLACE, a conflicting point is replaced instead of failing.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `ride_track_points` (`sessionId`,`timestamp`,`latitude`,`longitude`) VALUES (?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RideTrackPointEntity) {
    statement.bindLong(1, entity.sessionId)
    statement.bindLong(2, entity.timestamp)
    // Latitude and longitude are bound as doubles, so they are stored as SQLite REAL values.
    statement.bindDouble(3, entity.latitude)
    statement.bindDouble(4, entity.longitude)
  }
}
