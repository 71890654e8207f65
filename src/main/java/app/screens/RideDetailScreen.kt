package app.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import app.map.MapController
import app.map.MyLocationMap
import app.ride.RideDetailViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One saved ride (route "ride_detail/{rideId}"): its track on the map and its distance, time and
 * average speed.
 */
@Composable
fun RideDetailScreen(
    navController: NavHostController,
    modifier: Modifier = Modifier,
    viewModel: RideDetailViewModel = hiltViewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    var map by remember { mutableStateOf<MapController?>(null) }
    // The track is drawn once both the map and the points are there.
    LaunchedEffect(map, state.points) {
        val controller = map ?: return@LaunchedEffect
        if (state.points.size >= 2) {
            controller.addPolyline(state.points, 12f, 0xFF0877FF.toInt())
            controller.zoomToFitAll()
        } else {
            state.points.firstOrNull()?.let(controller::moveCameraTo)
        }
    }
    Box(modifier = modifier.fillMaxSize()) {
        MyLocationMap(modifier = Modifier.fillMaxSize(), animated = false, onMapReady = { map = it })
        Surface(
            modifier = Modifier.statusBarsPadding().padding(12.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            shadowElevation = 4.dp,
        ) {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.Black)
            }
        }
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(12.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                val ride = state.ride
                val error = state.error
                if (error != null) {
                    Text(error, color = Color(0xFFE53935), fontSize = 14.sp)
                } else if (ride != null) {
                    Text(
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(ride.startTime)),
                        color = Color(0xFF6B7280),
                        fontSize = 13.sp,
                    )
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                        DetailValue(String.format(Locale.ROOT, "%.2f", ride.distanceMeters / 1000.0), "距离(km)", Modifier.weight(1f))
                        DetailValue(durationText(ride.durationSecs), "用时", Modifier.weight(1f))
                        DetailValue(String.format(Locale.ROOT, "%.1f", ride.avgSpeedMps * 3.6), "均速(km/h)", Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun DetailValue(value: String, label: String, modifier: Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color(0xFF2C3035), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0xFF9AA3AE), fontSize = 12.sp)
    }
}

/** 3725 s gives "01:02:05". */
private fun durationText(seconds: Int): String =
    String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
