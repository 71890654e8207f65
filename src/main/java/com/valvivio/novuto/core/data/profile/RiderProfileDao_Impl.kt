/*
 * Implements the rider profile DAO directly on a RoomDatabase connection. Writes go through one
 * insert adapter, built once in init, that binds all seven entity fields into an INSERT OR REPLACE
 * statement inside a write transaction. The one-shot read and the observed read run the same id =
 * 1 query and map at most one row to an entity, or to null when no such row exists. The observed
 * read re-runs whenever the rider_profile table changes.
 */
package com.valvivio.novuto.core.data.profile

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ClassName", "LocalVariableName", "FunctionName", "RemoveRedundantQualifierName",
        "UNCHECKED_CAST", "RedundantVisibilityModifier")
public class RiderProfileDao_Impl(
    __db: RoomDatabase,
) : RiderProfileDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfRiderProfileEntity: EntityInsertAdapter<RiderProfileEntity>
    init {
        this.__db = __db
        // The SQL is fixed, and bind fills its seven placeholders by 1-based position, so the
        // column list here and the bind indices below must change together.
        this.__insertAdapterOfRiderProfileEntity = object : EntityInsertAdapter<RiderProfileEntity>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rider_profile` (`id`,`nickname`,`gender`,`weightKg`,`heightCm`,`ageYears`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: RiderProfileEntity) {
                statement.bindLong(1, entity.id.toLong())
                statement.bindText(2, entity.nickname)
                statement.bindText(3, entity.gender)
                // Int fields are bound through bindLong, and get and observe read them back with
                // getLong().toInt().
                statement.bindLong(4, entity.weightKg.toLong())
                statement.bindLong(5, entity.heightCm.toLong())
                statement.bindLong(6, entity.ageYears.toLong())
                statement.bindLong(7, entity.updatedAtMillis)
            }
        }
    }

    /**
     * Runs as a writable, transactional call (read-only false, in-transaction true); with REPLACE,
     * saving an entity whose id already exists removes that row and inserts the new one, so
     * repeated saves with id 1 keep a single row.
     */
    public override suspend fun save(entity: RiderProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRiderProfileEntity.insert(_connection, entity)
    }

    /**
     * Runs as a read-only call without a transaction and returns null when no row has id 1, that
     * is, when nothing has been saved yet.
     */
    public override suspend fun get(): RiderProfileEntity? {
        val _sql: String = "SELECT * FROM rider_profile WHERE id = 1 LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are found by name, so the mapping does not depend on the table's column
                // order; a missing column throws before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
                val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
                val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
                val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
                val _columnIndexOfAgeYears: Int = getColumnIndexOrThrow(_stmt, "ageYears")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: RiderProfileEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    // Stored integers come back as Long and are narrowed with toInt, which keeps
                    // only the low 32 bits.
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpNickname: String
                    _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                    val _tmpGender: String
                    _tmpGender = _stmt.getText(_columnIndexOfGender)
                    val _tmpWeightKg: Int
                    _tmpWeightKg = _stmt.getLong(_columnIndexOfWeightKg).toInt()
                    val _tmpHeightCm: Int
                    _tmpHeightCm = _stmt.getLong(_columnIndexOfHeightCm).toInt()
                    val _tmpAgeYears: Int
                    _tmpAgeYears = _stmt.getLong(_columnIndexOfAgeYears).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    _result = RiderProfileEntity(_tmpId,_tmpNickname,_tmpGender,_tmpWeightKg,_tmpHeightCm,_tmpAgeYears,_tmpUpdatedAtMillis)
                } else {
                    _result = null
                }
                _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or read
                // throws.
                _stmt.close()
            }
        }
    }

    /**
     * Uses the same query and mapping as get, but as a flow that watches rider_profile, so each
     * change to that table, a save included, re-runs the query and emits the current row or null.
     */
    public override fun observe(): Flow<RiderProfileEntity?> {
        val _sql: String = "SELECT * FROM rider_profile WHERE id = 1 LIMIT 1"
        // Each re-run prepares a new statement outside a transaction and closes it before
        // returning.
        return createFlow(__db, false, arrayOf("rider_profile")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
                val _columnIndexOfGender: Int = getColumnIndexOrThrow(_stmt, "gender")
                val _columnIndexOfWeightKg: Int = getColumnIndexOrThrow(_stmt, "weightKg")
                val _columnIndexOfHeightCm: Int = getColumnIndexOrThrow(_stmt, "heightCm")
                val _columnIndexOfAgeYears: Int = getColumnIndexOrThrow(_stmt, "ageYears")
                val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: RiderProfileEntity?
                if (_stmt.step()) {
                    val _tmpId: Int
                    _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
                    val _tmpNickname: String
                    _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                    val _tmpGender: String
                    _tmpGender = _stmt.getText(_columnIndexOfGender)
                    val _tmpWeightKg: Int
                    _tmpWeightKg = _stmt.getLong(_columnIndexOfWeightKg).toInt()
                    val _tmpHeightCm: Int
                    _tmpHeightCm = _stmt.getLong(_columnIndexOfHeightCm).toInt()
                    val _tmpAgeYears: Int
                    _tmpAgeYears = _stmt.getLong(_columnIndexOfAgeYears).toInt()
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    _result = RiderProfileEntity(_tmpId,_tmpNickname,_tmpGender,_tmpWeightKg,_tmpHeightCm,_tmpAgeYears,_tmpUpdatedAtMillis)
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
        /**
         * The list is empty because every column is an Int, String or Long that the statement
         * binds and reads directly.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
