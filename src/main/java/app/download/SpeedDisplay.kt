/*
 * Draws a square speed gauge sized to its parent, with a label, the speed text and a unit stacked
 * in its centre. The numeric speed drives only the gauge fill and the colour of the value text,
 * while speedText is shown exactly as passed in.
 */
package app.download

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.NumberFontFamily

@Composable
internal fun SpeedDisplay(
    speedText: String,
    speed: Float,
) {
    BoxWithConstraints {
        // Gauge fits the available space but never shrinks below 220dp
        val gaugeSize = minOf(maxWidth * 0.86f, maxHeight * 0.98f).coerceAtLeast(220.dp)
        // At 294dp the value font is 64.68sp, the unit 14sp (16.17 clamped) and the label 14sp; at
        // the 220dp floor they are 48.4sp, 12sp and 12sp (10.56 raised).
        val valueFontSize = (0.22f * gaugeSize.value).coerceIn(44f, 68f).sp
        val unitFontSize = (0.055f * gaugeSize.value).coerceIn(12f, 14f).sp
        val labelFontSize = (0.048f * gaugeSize.value).coerceIn(12f, 14f).sp
        // Shifts the gauge left by 6% of the width, for example 24dp when the width is 400dp.
        val offsetX = -(maxWidth * 0.06f)

        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = offsetX)
                .size(gaugeSize),
            contentAlignment = Alignment.Center,
        ) {
            // The gauge is drawn first, so the text column stacks above it.
            SpeedGaugeFill(speed, Modifier.fillMaxSize(), 0.0f)

            // Negative speeds are treated as 0 and fall into the lowest band.
            val clampedSpeed = speed.coerceAtLeast(0f)
            // There are four bands: up to 30, up to 40, up to 50 and above 50, each with its own
            // colour, so a speed of 45 picks the third.
            val valueColor = when {
                clampedSpeed <= 30f -> Color.White
                clampedSpeed <= 40f -> Color(0xFF635BFF)
                clampedSpeed <= 50f -> Color(0xFFFF9F43)
                else -> Color(0xFFFF4D5E)
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "\u5b9e\u65f6\u901f\u5ea6",
                    color = Color.White,
                    fontSize = labelFontSize,
                    fontWeight = FontWeight.Normal,
                )
                Text(
                    speedText,
                    color = valueColor,
                    fontSize = valueFontSize,
                    fontWeight = FontWeight.Bold,
                    fontFamily = NumberFontFamily,
                    letterSpacing = (-1.5).sp,
                )
                Text(
                    "km/h",
                    color = Color.White,
                    fontSize = unitFontSize,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
