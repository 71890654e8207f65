package app.ride

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.valvivio.novuto.core.data.RideEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen that lists the rides held by a RideViewModel.
 */
object RideHistoryScreen {

    /**
     * The locale is fixed, so the date text is the same whatever the device locale is.
     */
    @JvmField
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Renders one of three states, in priority order: an error with a retry button, an empty-list
     * message, or the ride list.
     * (Re-authored from its lowered form; the row is RideRowContent kind 0, the list content
     * LazyListBuilder kind 0, keyed by ride id as MapperLambda kind 0 does.)
     */
    @Composable
    fun showRideHistory(navController: NavController, initialViewModel: RideViewModel = hiltViewModel()) {
        val viewModel = initialViewModel
        // The list state starts as an empty list until rideEvents delivers a value.
        val rides = viewModel.rideEvents.collectAsState(emptyList())
        // The string read from errorState selects the error branch whenever it is non-null.
        val errorMessage = viewModel.errorState.collectAsState()
        val value = errorMessage.value

        // The error is checked first, so an error hides the list even when rides are present.
        if (value != null) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text("⚠ 加载失败：$value", color = Color.Red)
                Button(onClick = { DispatchLambda(viewModel, 0)() }, modifier = Modifier.padding(top = 8.dp)) { Text("重试") }
            }
        } else if (rides.value.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Text("暂无骑行记录")
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                items(rides.value, key = { it.id }) { entity -> rideRow(navController, entity) }
            }
        }
    }

    @Composable
    private fun rideRow(navController: NavController, entity: RideEntity) {
        // A tap opens the ride's detail, as ActionInvoker kind 0 does.
        Column(Modifier.fillMaxWidth().clickable { ActionInvoker(0, navController, entity).invoke() }.padding(12.dp)) {
            // startTime is passed to Date as epoch milliseconds and shown to the minute,
            // e.g. "2024-05-01 08:30".
            Text(dateFormat.format(Date(entity.startTime)))
            // For example, 12345 m and 725 s give "12.35 km · 12 分 5 秒". The minutes and
            // seconds use whole-number division and remainder, and %.2f rounds the
            // distance.
            Text(String.format("%.2f km · %d 分 %d 秒", entity.distanceMeters / 1000.0, entity.durationSecs / 60, entity.durationSecs % 60))
        }
        HorizontalDivider()
    }
}
