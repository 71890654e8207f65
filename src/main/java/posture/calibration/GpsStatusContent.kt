/*
 * Draws two small status panels from their parameters alone, with no shared state. The GPS panel
 * turns a signal level into lit bars and a short label in one row. The calibration panel stacks a
 * centred title, a dot beside a message, and a wave strip in a column.
 */
package posture.calibration

import com.valvivio.novuto.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.map.GpsSignalLevel
import app.map.GpsSignalStatus
import app.ride6.SignalBars
import app.theme.BaseFontSize

@Composable
internal fun GpsSignalStatusContent(
    status: GpsSignalStatus,
    tint: Color
) {
    // The bars and label sit side by side with 8dp between them, vertically centred.
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The bar count does not follow the enum's listed order: Strong lights 3 and Network 2,
        // while Searching lights 1, the same as Weak. This `when` has no else branch, so any new
        // level must be added here and in the label mapping below.
        SignalBars(
            // 信号等级对应点亮的格数
            when (status.level) {
                GpsSignalLevel.Unavailable -> 0
                GpsSignalLevel.Weak -> 1
                GpsSignalLevel.Strong -> 3
                GpsSignalLevel.Network -> 2
                GpsSignalLevel.Searching -> 1
            },
            tint,
            Modifier
        )
        // The label colour is fixed, so only the bars take `tint`. `maxLines` = 1 keeps the row to
        // a single line.
        Text(
            text = when (status.level) {
                GpsSignalLevel.Unavailable -> "GPS 无"
                GpsSignalLevel.Weak -> "GPS 弱"
                GpsSignalLevel.Strong -> "GPS 强"
                GpsSignalLevel.Network -> "网络定位"
                GpsSignalLevel.Searching -> "GPS …"
            },
            color = Color(0xFF3F557B),
            fontSize = BaseFontSize,
            fontWeight = FontWeight.Normal,
            maxLines = 1
        )
    }
}

/**
 * `normalTint` colours only the status dot, and `message` is the text shown next to it.
 */
@Composable
private fun TrackingCalibrationContent(
    normalTint: Color,
    message: String
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title spans the full width so that centred alignment applies. Its line height is 1.4
        // times the base font size.
        Text(
            text = stringResource(R.string.calibration_in_progress),
            modifier = Modifier.fillMaxWidth(),
            color = CalibrationTitleColor,
            fontSize = BaseFontSize,
            textAlign = TextAlign.Center,
            lineHeight = BaseFontSize * 1.4f
        )

        Spacer(modifier = Modifier.height(12.dp))

        // The dot and message are centred as one group, 8dp apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(normalTint)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = message,
                color = CalibrationMessageColor,
                fontSize = BaseFontSize,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // The wave fills the column's width at a fixed height of 44dp.
        PostureWave(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        )
    }
}
