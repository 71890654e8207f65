/*
 * Runs the app database as the module factory builds it, driving it through a repository or DAO in
 * each test and checking what reads return. The tests cover ride storage, the finish outbox's
 * retry and terminal paths, and opening a version-1 file. Each test instance gets its own lazily
 * opened database, which is closed after every test.
 */
package com.valvivio.novuto.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.map.GeoPoint
import app.map.LatLngPoint
import com.valvivio.novuto.core.data.telemetry.RideSessionEntity
import com.valvivio.novuto.core.network.dto.FinishRideRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** novuto.db as DataModule opens it (NovutoDatabase_Impl, the generated DAOs, migrations 1-13) on Robolectric's SQLite. */
@RunWith(RobolectricTestRunner::class)
class NovutoDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The database is opened lazily, so nothing touches novuto.db until a test first reads db. The
     * migration test relies on this to write its version-1 file beforehand.
     */
    private val db by lazy { DataModule_ProvideDatabaseFactory.provideDatabase(context) }

    /**
     * Reading db here also forces the lazy open, so a test that never used the database still
     * creates it before closing.
     */
    @After
    fun close() = db.close()

    @Test
    fun savedRideLoadsWithItsPointsInOrder() = runBlocking {
        val rides = RideRepository(db)
        val track = listOf(GeoPoint(LatLngPoint(31.0, 121.0), 2.0), GeoPoint(LatLngPoint(31.1, 121.1), 3.5), GeoPoint(LatLngPoint(31.2, 121.2), 4.0))
        // The points pass no times of their own. The assertions below expect them stamped 1_000,
        // 2_000 and 3_000, counting from the start time in one-second steps.
        val id = rides.saveRide(1_000, 4_000, 1200, 3, 3.1, track.first().point, track.last().point, track)

        val (ride, points) = rides.loadRide(id)!!
        // Start and end coordinates are stored flattened into four columns, taken from the first
        // and last track points.
        assertEquals(RideEntity(id, 1_000, 4_000, 1200, 3, 3.1, 31.0, 121.0, 31.2, 121.2), ride)
        assertEquals(listOf(1_000L, 2_000L, 3_000L), points.map { it.timestamp })
        assertEquals(listOf(2.0, 3.5, 4.0), points.map { it.speedMps })
        assertEquals(listOf(31.0, 31.1, 31.2), points.map { it.lat })
        assertEquals(listOf(id), rides.observeAllRides().first().map { it.id })
        // An id with no ride must give null rather than throw.
        assertNull(rides.loadRide(id + 1))
    }

    @Test
    fun finishOutboxRetriesUntilCompletedAndTheSessionIsFinished() = runBlocking {
        val dao = DataModule_ProvideTelemetryDaoFactory.provideTelemetryDao(db)
        val json = Json { ignoreUnknownKeys = true }
        val outbox = DataModule_ProvideRideFinishOutboxRepositoryFactory.provideRideFinishOutboxRepository(dao, json)
        val request = FinishRideRequest(activeDurationSec = 600, distanceM = 2400, trackPolyline = "_p~iF~ps|U")
        outbox.enqueueFinish(RideSessionEntity(7, "tele-7", 1, "SN1", "active", "key-7", 1_000), request)
        outbox.enqueueFinish(RideSessionEntity(8, "tele-8", 2, "SN1", "active", "key-8", 2_000), request)
        val now = System.currentTimeMillis()
        // Both fresh entries are due at once, and they come back ordered 7 then 8.
        assertEquals(listOf(7L, 8L), outbox.dueFinishes(now).map { it.businessId })
        // The request is stored as JSON and must decode back to an equal object.
        assertEquals(request, json.decodeFromString(FinishRideRequest.serializer(), outbox.dueFinishes(now)[0].requestJson))

        outbox.markRetry(7, attemptCount = 1, nextAttemptAt = now + 60_000, lastError = "HTTP 503")
        outbox.markTerminal(8, "HTTP 400")
        // Ride 7 is pushed to now + 60_000 and ride 8 is terminal, so nothing is due at now.
        assertTrue(outbox.dueFinishes(now).isEmpty())
        // At exactly now + 60_000 ride 7 is due again, so that boundary counts as due. Ride 8
        // stays out because it is terminal.
        val retried = outbox.dueFinishes(now + 60_000).single()
        assertEquals(Triple(7L, 1, "HTTP 503"), Triple(retried.businessId, retried.attemptCount, retried.lastError))

        // Completing removes the outbox row and also marks the session finished.
        outbox.complete(7)
        assertNull(dao.finishOutbox(7))
        assertEquals("finished", dao.session(7)!!.status)
        // A terminal row is kept rather than deleted.
        assertEquals("terminal", dao.finishOutbox(8)!!.syncStatus)
    }

    @Test
    fun firstVersionDatabaseIsMigratedKeepingItsRides() = runBlocking {
        // novuto.db as version 1 left it: the ride history tables only.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("novuto.db").apply { parentFile!!.mkdirs() }, null).use {
            // The v1 schema is written by hand so that the migrations have a real old file to
            // upgrade.
            it.execSQL("CREATE TABLE `rides` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `distanceMeters` INTEGER NOT NULL, `durationSecs` INTEGER NOT NULL, `avgSpeedMps` REAL NOT NULL, `startLat` REAL NOT NULL, `startLng` REAL NOT NULL, `endLat` REAL NOT NULL, `endLng` REAL NOT NULL)")
            it.execSQL("CREATE TABLE `ride_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rideId` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `speedMps` REAL NOT NULL, FOREIGN KEY(`rideId`) REFERENCES `rides`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            it.execSQL("CREATE INDEX `index_ride_points_rideId` ON `ride_points` (`rideId`)")
            it.execSQL("INSERT INTO rides VALUES (5, 1000, 2000, 300, 1, 3.0, 31.0, 121.0, 31.1, 121.1)")
            // Setting user_version to 1 makes the first open run every migration from 1 onward.
            it.version = 1
        }

        // This first access opens and migrates the file, and ride 5 must survive unchanged.
        assertEquals(300, db.rideDao().queryRide(5)!!.distanceMeters)
        val dao = db.telemetryDao()
        // Version 1 had no telemetry tables, so saving a session shows that the migrations created
        // them.
        dao.saveSession(RideSessionEntity(9, "tele-9", 1, "SN1", "active", "key-9", 1_000))
        assertEquals(RideSessionEntity(9, "tele-9", 1, "SN1", "active", "key-9", 1_000), dao.currentSession())
    }
}
