/*
 * Renders the ride card body from RideDetailUiState: a back button that pops the navigation stack,
 * then either a load status or the ride's summary figures.
 */
package app.ride

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * 骑行信息卡片
 */
@Composable
internal fun RideCardContent(
    navController: NavController,
    uiState: RideDetailUiState
) {
    Column(modifier = Modifier.padding(16.dp)) {
        OutlinedButton(
            onClick = { navController.popBackStack() },
            content = backButtonContent
        )
        val ride = uiState.ride
        // With no ride, a non-null error is shown in red; with no error the card is treated as
        // still loading.
        if (ride == null) {
            if (uiState.error != null) {
                Text("加载失败：${uiState.error}", color = Color.Red)
            } else {
                Text("加载中...")
            }
        } else {
            Text("里程：${ride.distanceMeters} m")
            Text("时长：${ride.durationSecs} 秒")
            // String.format uses the default locale, so the decimal separator may vary; for
            // example, 3.456 shows as 3.46.
            Text(String.format("均速：%.2f m/s", ride.avgSpeedMps))
            Text("轨迹点数：${uiState.points.size}")
        }
    }
}
