/*
 * Drives the shell's ride screens under Robolectric against the real Room-backed ride repository
 * and checks the texts they render as the test navigates. Rides are saved through the repository
 * taken from the app's singleton component. Load failures are forced by renaming the rides or
 * ride_points table with raw SQL on the database's writable handle. Every check waits with waitFor
 * around settle until the expected texts appear, rather than asserting right after navigation.
 */
package app.ride

import app.login.SingletonComponentImpl
import app.map.GeoPoint
import app.map.LatLngPoint
import app.screens.click
import app.screens.screenTexts
import app.screens.settle
import com.valvivio.novuto.ShellTestBase
import com.valvivio.novuto.core.data.NovutoDatabase
import com.valvivio.novuto.core.data.RideRepository
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 31: the shell's "ride_history" destination lists the rides stored in Room, newest first, and
 * a ride's "ride_detail" shows it (or says that an id has none).
 */
@RunWith(RobolectricTestRunner::class)
class RideHistoryScreenTest : ShellTestBase() {
    /**
     * Starts on an empty history, then saves two rides and expects them newest first, then opens
     * the older one and finally an id with no ride.
     */
    @Test
    fun listsStoredRidesAndOpensOne() {
        val activity = controller.setup().get()
        val navController = shellNavController()
        navController.navigate("ride_history")
        settle()
        // With nothing saved yet, the history shows its empty-list text instead of rows.
        assertTrue(screenTexts(activity).contains("暂无骑行记录"))

        // The repository is taken from the same singleton component the activity uses, so rides
        // saved here are the ones the screen reads.
        val repository = (app.generatedComponent() as SingletonComponentImpl).rideRepositoryProvider.get() as RideRepository
        val a = LatLngPoint(31.2304, 121.4737)
        val b = LatLngPoint(31.2404, 121.4837)
        // The arguments are start and end millis, distance in metres, duration in seconds, speed,
        // two endpoints and the track points. This ride has the earlier start (1 000 ms) and two
        // track points, and its returned id is kept for the detail route.
        val older = runBlocking { repository.saveRide(1_000L, 601_000L, 1530, 600, 2.55, a, b, listOf(GeoPoint(a), GeoPoint(b))) }
        // The later ride starts at 90 000 000 ms and has no track points, so it must be listed
        // first.
        runBlocking { repository.saveRide(90_000_000L, 90_725_000L, 12345, 725, 17.0, b, a, emptyList()) }
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm")
        // Each ride gives a start-time row and a summary row: 12345 m shows as 12.35 km and 725 s
        // as 12 分 5 秒, while 1530 m shows as 1.53 km and 600 s as 10 分 0 秒.
        val rows = listOf(format.format(Date(90_000_000L)), "12.35 km · 12 分 5 秒", format.format(Date(1_000L)), "1.53 km · 10 分 0 秒")
        waitFor { settle(); screenTexts(activity).containsAll(rows) }
        // Filtering the screen texts down to these four and comparing with the list checks their
        // order, not just their presence.
        assertEquals(rows, screenTexts(activity).filter { it in rows })

        // Tapping a ride opens its detail.
        click(activity, format.format(Date(1_000L)))
        // After the tap, the back stack's top entry must be the detail route, with the older
        // ride's id passed as a string argument.
        val entry = navController.currentBackStackEntry!!
        assertEquals("ride_detail/{rideId}", entry.destination.route)
        assertEquals(older.toString(), entry.arguments?.getString("rideId"))
        // The detail lines echo the saved values: 1530 m, 600 s, 2.55 m/s and the two GeoPoints.
        val detail = listOf("里程：1530 m", "时长：600 秒", "均速：2.55 m/s", "轨迹点数：2")
        waitFor { settle(); screenTexts(activity).containsAll(detail) }
        // Navigating straight to an id the test does not expect to have a row must show the
        // missing-ride message.
        navController.navigate("ride_detail/${older + 100}")
        waitFor { settle(); screenTexts(activity).contains("加载失败：骑行记录不存在") }
    }

    @Test
    fun retryAfterLoadErrorLoadsTheList() {
        val component = app.generatedComponent() as SingletonComponentImpl
        val db = (component.databaseProvider.get() as NovutoDatabase).openHelper.writableDatabase
        // Renaming the table before the activity starts makes the first history query fail.
        db.execSQL("ALTER TABLE rides RENAME TO rides_away")
        val activity = controller.setup().get()
        shellNavController().navigate("ride_history")
        // Only the prefix is matched because the rest of the error text comes from the failing
        // query.
        waitFor { settle(); screenTexts(activity).any { it.startsWith("⚠ 加载失败：") } }

        // With the table back and a ride in it, 重试 clears the error and loads the list again.
        db.execSQL("ALTER TABLE rides_away RENAME TO rides")
        val a = LatLngPoint(31.2304, 121.4737)
        // The ride is saved only after the table is restored, so a successful retry must show its
        // summary row.
        runBlocking { (component.rideRepositoryProvider.get() as RideRepository).saveRide(1_000L, 601_000L, 1530, 600, 2.55, a, a, emptyList()) }
        click(activity, "重试")
        waitFor { settle(); screenTexts(activity).contains("1.53 km · 10 分 0 秒") }
    }

    @Test
    fun aRideDetailTheDatabaseCanNotReadShowsTheError() {
        val component = app.generatedComponent() as SingletonComponentImpl
        val a = LatLngPoint(31.2304, 121.4737)
        val id = runBlocking { (component.rideRepositoryProvider.get() as RideRepository).saveRide(1_000L, 601_000L, 1530, 600, 2.55, a, a, listOf(GeoPoint(a))) }
        // The ride is there but its track points can't be read.
        (component.databaseProvider.get() as NovutoDatabase).openHelper.writableDatabase.execSQL("ALTER TABLE ride_points RENAME TO ride_points_away")
        val activity = controller.setup().get()
        shellNavController().navigate("ride_detail/$id")
        // The error must carry the underlying failure, which names the missing ride_points table.
        waitFor { settle(); screenTexts(activity).any { it.startsWith("加载失败：") && "ride_points" in it } }
        // No distance line may show, so a ride whose points fail is not partly rendered.
        assertTrue(screenTexts(activity).none { it.startsWith("里程：") })
    }

    @Test
    fun backFromARideTheHistoryNoLongerHasReturnsToTheList() {
        val activity = controller.setup().get()
        val navController = shellNavController()
        val a = LatLngPoint(31.2304, 121.4737)
        val id = runBlocking { ((app.generatedComponent() as SingletonComponentImpl).rideRepositoryProvider.get() as RideRepository).saveRide(1_000L, 601_000L, 1530, 600, 2.55, a, a, emptyList()) }
        navController.navigate("ride_history")
        waitFor { settle(); screenTexts(activity).contains("1.53 km · 10 分 0 秒") }
        // id + 1 differs from the only ride this test saves, so the detail shows the missing-ride
        // message.
        navController.navigate("ride_detail/${id + 1}")
        waitFor { settle(); screenTexts(activity).contains("加载失败：骑行记录不存在") }

        // 返回 on the refusal leaves the detail for the history, which still lists the ride.
        click(activity, "返回")
        waitFor { settle(); screenTexts(activity).contains("1.53 km · 10 分 0 秒") }
        // 返回 pops back to the history destination rather than leaving the detail route on top.
        assertEquals("ride_history", navController.currentDestination?.route)
        // The history shows none of the detail's error text once it is back.
        assertTrue(screenTexts(activity).none { it.startsWith("加载失败：") })
    }

    /** A ride_detail link whose id is not a number opens as no ride at all, with 返回, instead of failing. */
    @Test
    fun aRideDetailWithANonNumericIdSaysTheRideIsMissing() {
        val activity = controller.setup().get()
        shellNavController().navigate("ride_detail/abc")
        // A non-numeric id gets the same missing-ride message as an unknown number.
        waitFor { settle(); screenTexts(activity).contains("加载失败：骑行记录不存在") }
        assertTrue(screenTexts(activity).contains("返回"))
        // The detail stays free of ride data, showing only the message and 返回.
        assertTrue(screenTexts(activity).none { it.startsWith("里程：") })
    }
}
