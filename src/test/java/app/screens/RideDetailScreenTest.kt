package app.screens

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import app.map.GeoPoint
import app.map.LatLngPoint
import app.map.OverlayManager
import app.ride.RideDetailViewModel
import com.valvivio.novuto.core.data.DataModule
import com.valvivio.novuto.core.data.RideRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 31: the ride_detail screen shows a ride stored in Room, and says so when the id has none. */
@RunWith(RobolectricTestRunner::class)
class RideDetailScreenTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val repository = RideRepository(DataModule.provideDatabase(context))

    private fun detailTexts(rideId: String): List<String> {
        val viewModel = RideDetailViewModel(repository, OverlayManager(context), SavedStateHandle(mapOf("rideId" to rideId)))
        return screenTexts(showScreen { RideDetailScreen(rememberNavController(), viewModel = viewModel) })
    }

    @Test
    fun showsStoredRideAndMissingRide() {
        val start = LatLngPoint(31.2304, 121.4737)
        val end = LatLngPoint(31.2404, 121.4837)
        // 1530 m in 600 s: 1.53 km, 10 minutes, 2.55 m/s = 9.2 km/h.
        val id = runBlocking {
            repository.saveRide(1_000L, 601_000L, 1530, 600, 2.55, start, end, listOf(GeoPoint(start), GeoPoint(end)))
        }
        assertEquals(listOf("1.53", "距离(km)", "00:10:00", "用时", "9.2", "均速(km/h)"), detailTexts(id.toString()).drop(1))
        assertEquals(listOf("骑行记录不存在"), detailTexts((id + 1).toString()))
    }
}
