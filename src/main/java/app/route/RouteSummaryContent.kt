/*
 * Renders a two-row route summary card purely from its parameters: the origin name with a tappable
 * reset label, then a cycling row showing either a calculating notice or the formatted distance
 * and duration, ending in a start button. It keeps no state of its own. Taps leave through
 * onResetOrigin and onConfirm, and isLaunching both disables the button and is passed on to
 * StartRidingButton.
 */
package app.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.theme.TextSizes

@Composable
internal fun RouteSummaryContent(
    originName: String,
    onResetOrigin: () -> Unit,
    isCalculatingRoute: Boolean,
    routeDistanceMeters: Int?,
    routeDurationSecs: Int?,
    isLaunching: Boolean,
    onConfirm: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        // Origin row: "{originName}  重选"
        Row(
            modifier          = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all the width left after the reset label, and maxLines = 1
            // keeps a long name on a single line.
            Text(
                text       = originName,
                modifier   = Modifier.weight(1f),
                color      = Color(0xFF1A1A1A),
                fontSize   = TextSizes.title,
                fontWeight = FontWeight.Medium,
                maxLines   = 1,
            )
            // Padding is applied after clickable, so the tappable area includes the padding around
            // the label.
            Text(
                text     = "重选",
                color    = Color(0xFF2B6CFF),
                fontSize = TextSizes.body,
                modifier = Modifier
                    .clickable(onClick = onResetOrigin)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            )
        }

        Spacer(Modifier.height(10.dp))

        // Mode row: 🚲 骑行, route status and the start button
        Row(
            modifier          = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector      = Icons.AutoMirrored.Filled.DirectionsBike,
                contentDescription = null,
                modifier         = Modifier.size(20.dp),
                tint             = Color(0xFF2B6CFF),
            )
            Spacer(Modifier.width(4.dp))
            Text(text = "骑行", color = Color(0xFF1A1A1A), fontSize = TextSizes.body)
            Spacer(Modifier.width(12.dp))
            // While a route is being calculated, the distance and duration are not shown even if
            // they are already set.
            if (isCalculatingRoute) {
                Text(text = "正在计算路线…", color = Color(0xFF999999), fontSize = TextSizes.body)
            } else {
                // Below 1000 the distance shows whole metres, otherwise kilometres to one decimal:
                // 999 gives "999m" and 1234 gives "1.2km".
                val distText = routeDistanceMeters?.let { d ->
                    if (d < 1000) "${d}m" else "%.1fkm".format(d / 1000.0)
                }
                // Integer division truncates each unit: 45 gives 45 seconds, 125 gives 2 minutes,
                // and 3725 gives 1 hour plus 3725/60 % 60 = 2 minutes.
                val durText = routeDurationSecs?.let { secs ->
                    when {
                        secs < 60   -> "${secs}秒"
                        secs < 3600 -> "${secs/60}分钟"
                        else        -> "${secs/3600}小时${secs/60%60}分"
                    }
                }
                // Both values must be known; if only one is set, the row falls back to the
                // unknown-distance label.
                if (distText != null && durText != null) {
                    Text(text = "$distText  $durText", color = Color(0xFF666666), fontSize = TextSizes.body)
                } else {
                    Text(text = "距离未知", color = Color(0xFF999999), fontSize = TextSizes.body)
                }
            }
            // The weighted spacer takes up the free width, so the button sits at the right edge of
            // the row.
            Spacer(Modifier.weight(1f))

            // The button is disabled while launching, so further taps cannot fire onConfirm again.
            Button(
                onClick        = onConfirm,
                enabled        = !isLaunching,
                shape          = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp),
                colors         = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2B6CFF),
                ),
            ) {
                StartRidingButton(isLaunching)
            }
        }
    }
}
