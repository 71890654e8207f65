/*
 * Reads and writes the rides and ride_points tables through Room's suspending and Flow helpers on
 * the RoomDatabase passed in. Each insert goes through one of two EntityInsertAdapter objects
 * built once in init, which bind an entity's properties to the placeholders in column order. Each
 * read prepares its SELECT on a connection Room lends, resolves column positions by name, copies
 * each row into an entity and closes the statement in a finally block. observeAll re-runs its
 * query whenever the rides table changes while its Flow is collected; the other methods run once
 * per call.
 */
package com.valvivio.novuto.core.data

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
public class RideDao_Impl(
    __db: RoomDatabase,
) : RideDao {
    /**
     * Every call borrows its connection from this database; apart from it the DAO holds only the
     * two insert adapters.
     */
    private val __db: RoomDatabase

    private val __insertAdapterOfRideEntity: EntityInsertAdapter<RideEntity>

    private val __insertAdapterOfRidePointEntity: EntityInsertAdapter<RidePointEntity>
    init {
        this.__db = __db
        // Built once per DAO instance and reused for every ride insert.
        this.__insertAdapterOfRideEntity = object : EntityInsertAdapter<RideEntity>() {
            // nullif(?, 0) turns the default id 0 into NULL so SQLite picks a fresh id:
            // RideEntity(id = 0, ...) gets a new id, while RideEntity(id = 8, ...) is written with
            // id 8. OR ABORT makes a clash with an existing id fail the statement with an
            // exception instead of replacing the row.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `rides` (`id`,`startTime`,`endTime`,`distanceMeters`,`durationSecs`,`avgSpeedMps`,`startLat`,`startLng`,`endLat`,`endLng`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

            // Bind indexes 1 to 10 must follow the column list in createQuery; the Int fields are
            // widened with toLong for bindLong.
            protected override fun bind(statement: SQLiteStatement, entity: RideEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.startTime)
                statement.bindLong(3, entity.endTime)
                statement.bindLong(4, entity.distanceMeters.toLong())
                statement.bindLong(5, entity.durationSecs.toLong())
                statement.bindDouble(6, entity.avgSpeedMps)
                statement.bindDouble(7, entity.startLat)
                statement.bindDouble(8, entity.startLng)
                statement.bindDouble(9, entity.endLat)
                statement.bindDouble(10, entity.endLng)
            }
        }
        this.__insertAdapterOfRidePointEntity = object : EntityInsertAdapter<RidePointEntity>() {
            // Same id rule as the rides insert: an id of 0 becomes NULL and SQLite assigns one.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `ride_points` (`id`,`rideId`,`seq`,`lat`,`lng`,`timestamp`,`speedMps`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

            // Index 2 carries rideId, which ride_points declares as a foreign key to rides.id with
            // cascading delete, so it should hold an id such as the one insertRide returns.
            protected override fun bind(statement: SQLiteStatement, entity: RidePointEntity) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.rideId)
                statement.bindLong(3, entity.seq.toLong())
                statement.bindDouble(4, entity.lat)
                statement.bindDouble(5, entity.lng)
                statement.bindLong(6, entity.timestamp)
                statement.bindDouble(7, entity.speedMps)
            }
        }
    }

    /**
     * The flags passed to performSuspending are read-only false and in-transaction true, so the
     * insert runs in a write transaction; the result is the rowid SQLite assigned, which for this
     * table is the ride's id.
     */
    public override suspend fun insertRide(ride: RideEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfRideEntity.insertAndReturnId(_connection, ride)
        _result
    }

    /**
     * All points go in within one transaction, so an exception on any row rolls back the whole
     * batch; an empty list writes nothing.
     */
    public override suspend fun insertPoints(points: List<RidePointEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfRidePointEntity.insert(_connection, points)
    }

    /**
     * Lists rides newest first by startTime.
     */
    public override fun observeAll(): Flow<List<RideEntity>> {
        val _sql: String = "SELECT * FROM rides ORDER BY startTime DESC"
        // The array names the tables to watch: each change Room reports on rides makes the Flow
        // run the query again and emit a fresh list; false runs it outside a transaction.
        return createFlow(__db, false, arrayOf("rides")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Positions are looked up by name once per query, so SELECT * keeps working
                // whatever the table's column order; a missing column throws from
                // getColumnIndexOrThrow.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
                val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
                val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
                val _columnIndexOfDurationSecs: Int = getColumnIndexOrThrow(_stmt, "durationSecs")
                val _columnIndexOfAvgSpeedMps: Int = getColumnIndexOrThrow(_stmt, "avgSpeedMps")
                val _columnIndexOfStartLat: Int = getColumnIndexOrThrow(_stmt, "startLat")
                val _columnIndexOfStartLng: Int = getColumnIndexOrThrow(_stmt, "startLng")
                val _columnIndexOfEndLat: Int = getColumnIndexOrThrow(_stmt, "endLat")
                val _columnIndexOfEndLng: Int = getColumnIndexOrThrow(_stmt, "endLng")
                val _result: MutableList<RideEntity> = mutableListOf()
                // Each step moves to the next row and the loop ends when step returns false, so an
                // empty table yields an empty list.
                while (_stmt.step()) {
                    val _item: RideEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    val _tmpEndTime: Long
                    _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    val _tmpDistanceMeters: Int
                    // The INTEGER column is read as a Long and narrowed with toInt to fit the Int
                    // property.
                    _tmpDistanceMeters = _stmt.getLong(_columnIndexOfDistanceMeters).toInt()
                    val _tmpDurationSecs: Int
                    _tmpDurationSecs = _stmt.getLong(_columnIndexOfDurationSecs).toInt()
                    val _tmpAvgSpeedMps: Double
                    _tmpAvgSpeedMps = _stmt.getDouble(_columnIndexOfAvgSpeedMps)
                    val _tmpStartLat: Double
                    _tmpStartLat = _stmt.getDouble(_columnIndexOfStartLat)
                    val _tmpStartLng: Double
                    _tmpStartLng = _stmt.getDouble(_columnIndexOfStartLng)
                    val _tmpEndLat: Double
                    _tmpEndLat = _stmt.getDouble(_columnIndexOfEndLat)
                    val _tmpEndLng: Double
                    _tmpEndLng = _stmt.getDouble(_columnIndexOfEndLng)
                    // The constructor arguments are positional and must keep RideEntity's property
                    // order.
                    _item = RideEntity(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDistanceMeters,_tmpDurationSecs,_tmpAvgSpeedMps,_tmpStartLat,_tmpStartLng,_tmpEndLat,_tmpEndLng)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closing in finally frees the prepared statement even when a column read throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun queryRide(id: Long): RideEntity? {
        val _sql: String = "SELECT * FROM rides WHERE id = ?"
        // Reads pass read-only true and in-transaction false.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartTime: Int = getColumnIndexOrThrow(_stmt, "startTime")
                val _columnIndexOfEndTime: Int = getColumnIndexOrThrow(_stmt, "endTime")
                val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
                val _columnIndexOfDurationSecs: Int = getColumnIndexOrThrow(_stmt, "durationSecs")
                val _columnIndexOfAvgSpeedMps: Int = getColumnIndexOrThrow(_stmt, "avgSpeedMps")
                val _columnIndexOfStartLat: Int = getColumnIndexOrThrow(_stmt, "startLat")
                val _columnIndexOfStartLng: Int = getColumnIndexOrThrow(_stmt, "startLng")
                val _columnIndexOfEndLat: Int = getColumnIndexOrThrow(_stmt, "endLat")
                val _columnIndexOfEndLng: Int = getColumnIndexOrThrow(_stmt, "endLng")
                val _result: RideEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartTime: Long
                    _tmpStartTime = _stmt.getLong(_columnIndexOfStartTime)
                    val _tmpEndTime: Long
                    _tmpEndTime = _stmt.getLong(_columnIndexOfEndTime)
                    val _tmpDistanceMeters: Int
                    _tmpDistanceMeters = _stmt.getLong(_columnIndexOfDistanceMeters).toInt()
                    val _tmpDurationSecs: Int
                    _tmpDurationSecs = _stmt.getLong(_columnIndexOfDurationSecs).toInt()
                    val _tmpAvgSpeedMps: Double
                    _tmpAvgSpeedMps = _stmt.getDouble(_columnIndexOfAvgSpeedMps)
                    val _tmpStartLat: Double
                    _tmpStartLat = _stmt.getDouble(_columnIndexOfStartLat)
                    val _tmpStartLng: Double
                    _tmpStartLng = _stmt.getDouble(_columnIndexOfStartLng)
                    val _tmpEndLat: Double
                    _tmpEndLat = _stmt.getDouble(_columnIndexOfEndLat)
                    val _tmpEndLng: Double
                    _tmpEndLng = _stmt.getDouble(_columnIndexOfEndLng)
                    _result = RideEntity(_tmpId,_tmpStartTime,_tmpEndTime,_tmpDistanceMeters,_tmpDurationSecs,_tmpAvgSpeedMps,_tmpStartLat,_tmpStartLng,_tmpEndLat,_tmpEndLng)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun queryPoints(rideId: Long): List<RidePointEntity> {
        // Points come back in ascending seq; a ride with no points, or an unknown rideId, gives an
        // empty list.
        val _sql: String = "SELECT * FROM ride_points WHERE rideId = ? ORDER BY seq"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, rideId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
                val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
                val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
                val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfSpeedMps: Int = getColumnIndexOrThrow(_stmt, "speedMps")
                val _result: MutableList<RidePointEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: RidePointEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRideId: Long
                    _tmpRideId = _stmt.getLong(_columnIndexOfRideId)
                    val _tmpSeq: Int
                    _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
                    val _tmpLat: Double
                    _tmpLat = _stmt.getDouble(_columnIndexOfLat)
                    val _tmpLng: Double
                    _tmpLng = _stmt.getDouble(_columnIndexOfLng)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpSpeedMps: Double
                    _tmpSpeedMps = _stmt.getDouble(_columnIndexOfSpeedMps)
                    _item = RidePointEntity(_tmpId,_tmpRideId,_tmpSeq,_tmpLat,_tmpLng,_tmpTimestamp,_tmpSpeedMps)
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
         * No type converters are declared because every column maps straight to a Long, Int or
         * Double.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
