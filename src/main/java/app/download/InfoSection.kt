/*
 * Lays out a chart card with a glowing title, a one-line subtitle, a line chart that takes
 * whatever height is left, and a row of footer labels under it. The chart values and axis label
 * lists go straight through to LineChart.
 */
package app.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.LargeTextSize
import app.theme.PrimaryTextColor
import app.theme.SecondaryTextColor
import app.theme.SmallTextSize
import app.theme.TextFamily

@Composable
internal fun InfoSection(
    title: String,
    titleLevel: Int,
    subtitle: String,
    chartValues: List<Float>,
    itemWidth: Float,
    itemHeight: Float,
    leftItems: List<String>,
    rightItems: List<String>,
    footerLines: List<String>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
        GlowTitle(
            title,
            titleLevel,
            PrimaryTextColor,
            LargeTextSize,
            fontWeight = FontWeight.ExtraBold,
        )
        // maxLines = 1 keeps a long subtitle from wrapping.
        Text(
            text = subtitle,
            color = PrimaryTextColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black,
            fontFamily = TextFamily,
            maxLines = 1,
        )
        // weight(1f) gives the chart row the Column height left after the title, subtitle and
        // footer, but never less than 40dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(1f)
                .heightIn(min = 40.dp)
                .padding(top = 2.dp),
        ) {
            LineChart(
                chartValues,
                itemWidth,
                itemHeight,
                leftItems,
                rightItems,
                Modifier.fillMaxWidth(),
            )
        }
        // Footer labels start where the chart area begins, after the axis labels.
        Row(
            modifier = Modifier
                .fillMaxWidth(1f)
                .padding(start = ChartLabelWidth, top = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // SpaceBetween puts the first footer at the chart's left edge and the last at the
            // right, with equal gaps between. That left edge is the same ChartLabelWidth that
            // LineChartDrawer reserves for its axis labels.
            footerLines.forEach { line ->
                Text(text = line, color = SecondaryTextColor, fontSize = SmallTextSize, maxLines = 1)
            }
        }
    }
}
