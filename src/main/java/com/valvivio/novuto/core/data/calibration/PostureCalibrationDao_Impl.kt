/*
 * Room implementation of PostureCalibrationDao that runs each operation on the given database
 * through performSuspending. save passes the entity to a shared insert adapter, which binds it
 * into an INSERT OR REPLACE statement. completed prepares a SELECT, binds the serial and maps the
 * first row's integer column to a nullable Boolean.
 */
package com.valvivio.novuto.core.data.calibration

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "LocalVariableName",
)
public class PostureCalibrationDao_Impl(
  __db: RoomDatabase,
) : PostureCalibrationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPostureCalibrationEntity: EntityInsertAdapter<PostureCalibrationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPostureCalibrationEntity = object : EntityInsertAdapter<PostureCalibrationEntity>() {
      // OR REPLACE turns save into an upsert keyed on the deviceSn primary key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `posture_calibration` (`deviceSn`,`completed`,`updatedAtMillis`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PostureCalibrationEntity) {
        statement.bindText(1, entity.deviceSn)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.updatedAtMillis)
      }
    }
  }

  /**
   * false, true requests a writable connection inside a transaction.
   */
  public override suspend fun save(entity: PostureCalibrationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPostureCalibrationEntity.insert(_connection, entity)
  }

  public override suspend fun completed(deviceSn: String): Boolean? {
    val _sql: String = "SELECT completed FROM posture_calibration WHERE deviceSn = ?"
    // true, false requests a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, deviceSn)
        val _result: Boolean?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          // Any non-zero value maps to true, e.g. 1 gives true and 0 gives false; a NULL column
          // stays null.
          _result = _tmp?.let { it != 0 }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
