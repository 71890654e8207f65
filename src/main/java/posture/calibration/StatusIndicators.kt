/*
 * Draws the animated calibration status screen: a top bar with a back button, an illustration that
 * takes the spare height, then a white card with a moving sine wave and a card with a blinking
 * status dot and text. StatusHeader assembles these and keeps the one piece of screen state,
 * whether the exit dialog is showing. The back arrow only raises that dialog, and onBack runs only
 * after the user accepts. The wave and the dot each run their own endless animation.
 */
package posture.calibration

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.dialog.alertDialog as ConfirmDialog
import kotlin.math.sin
import app.theme.BodyTextSize
import app.theme.CounterTextSize
import app.theme.TitleTextSize

/**
 * Screen palette: the two background colours form the vertical gradient, the two wave colours the
 * wave's horizontal gradient, and statusGreen is the status dot's default colour.
 */
private val backgroundTop    = Color(0xFFEAF3FF)
private val backgroundBottom = Color(0xFFF7FAFF)
private val textPrimary      = Color(0xFF1A1A1A)
private val textSecondary    = Color(0xFF8A8F98)
private val accentBlue       = Color(0xFF0068FF)
private val statusGreen      = Color(0xFF22C55E)
private val waveStart        = Color(0xFF4C8DFF)
private val waveEnd          = Color(0xFF6FD6C4)
/**
 * The Int overload takes a percentage, so corners round by 16% of the card's shorter side and grow
 * with the card.
 */
private val cornerShape = RoundedCornerShape(16)
/**
 * Internal aliases let other code in the module match the title and message text colours without
 * exposing the private palette.
 */
internal val CalibrationTitleColor = textPrimary
internal val CalibrationMessageColor = textSecondary

@Composable
internal fun StatusDot(color: Color) {
    // One cycle fades from 0.35 to full opacity over 800 ms and reverses, so the dot pulses every
    // 1.6 s and never fully disappears.
    val infiniteTransition = rememberInfiniteTransition(label = "statusDotBlink")
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "statusDotAlpha"
    )
    Box(
        modifier = Modifier
            .size(8.dp)
            .alpha(alpha)
            .background(color = color, shape = CircleShape)
    )
}

@Composable
private fun EntriesSection(text: String, color: Color) {
    // Uses the same rounded white card with a 2 dp shadow as the wave card, so both stacked cards
    // look alike.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cornerShape,
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(color)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = text,
                fontSize = BodyTextSize,
                color = textPrimary
            )
        }
    }
}

@Composable
private fun SectionKey(back: () -> Unit) {
    // statusBarsPadding comes before the fixed height, so the 48 dp bar sits below the system
    // status bar rather than under it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(48.dp)
            .padding(horizontal = 4.dp)
    ) {
        IconButton(
            onClick = back,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = textPrimary
            )
        }
        // Aligned to the whole Box and not placed after the icon, so the title stays centred on
        // the screen whatever the button's width.
        Text(
            text = stringResource(2131689770),
            modifier = Modifier.align(Alignment.Center),
            color = textPrimary,
            fontSize = TitleTextSize,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun StatusHeader(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = stringResource(2131689769),
    color: Color = statusGreen
) {
    // Back navigation first asks for confirmation in a dialog
    var showExitDialog by remember { mutableStateOf(false) }
    // The gradient fills the full screen behind every child, including the area under the status
    // bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(backgroundTop, backgroundBottom)))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SectionKey(back = { showExitDialog = true })
            // weight(1f) gives the image all height left over after the top bar and the bottom
            // cards, and ContentScale.Fit scales it without cropping.
            Image(
                painter = painterResource(2131165436),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                contentScale = ContentScale.Fit
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                Divider()
                Spacer(modifier = Modifier.height(12.dp))
                EntriesSection(text, color)
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
    // The dialog is composed only while the flag is set; each of its three callbacks clears the
    // flag, so any way of closing it removes it on the next recomposition.
    if (showExitDialog) {
        val title = stringResource(2131689764)
        val message = stringResource(2131689763)
        val confirmText = stringResource(2131689762)
        val dismissText = stringResource(2131689761)
        // Arguments are positional; only the lambda passed after the two button labels calls
        // onBack, and the other two only close the dialog.
        ConfirmDialog(
            title,
            message,
            { showExitDialog = false },
            confirmText,
            dismissText,
            {
                // The flag is cleared before onBack so the dialog is closed before any navigation
                // the caller performs.
                showExitDialog = false
                onBack()
            },
            { showExitDialog = false }
        )
    }
}

@Composable
private fun CounterItem(count: Int, label: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The number sits in a fixed 22 dp blue circle, so wide values are not given more room.
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(color = accentBlue, shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = count.toString(),
                color = Color.White,
                fontSize = CounterTextSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) lets the label take the rest of the row and wrap, with 1.4× line spacing
        // between wrapped lines.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textPrimary,
            fontSize = BodyTextSize,
            lineHeight = BodyTextSize * 1.4f
        )
    }
}

@Composable
private fun Divider() {
    // Holds the animated wave in the same white rounded card used for the status entry.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = cornerShape,
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            PostureWave(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
            )
        }
    }
}

@Composable
internal fun PostureWave(
    modifier: Modifier,
    colorStart: Color = waveStart,
    colorEnd: Color = waveEnd
) {
    val infiniteTransition = rememberInfiniteTransition(label = "postureWave")
    // progress runs linearly from 0 to 1 every 2200 ms and restarts; since the path shifts by a
    // whole cycle over that range, the restart shows no jump.
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "wavePhase"
    )
    Canvas(modifier = modifier) {
        // The canvas width is passed as the wavelength, so one full sine cycle spans the visible
        // width. For a 300 × 40 px canvas the baseline is 20 and the amplitude 18, so peaks reach
        // y = 2 and y = 38, 2 px inside the edges, with the 3 dp stroke drawn around that line.
        drawPath(
            path = sineWavePath(
                this,
                size.width,
                size.height / 2f,
                0f,
                progress,
                size.height / 2f - 2f
            ),
            brush = Brush.horizontalGradient(listOf(colorStart, colorEnd)),
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
        )
    }
}

/**
 * Builds a sine wave across the whole width of [context], starting and ending one
 * [wavelength] outside the visible area, sampled every 2 px.
 */
private fun sineWavePath(
    context: DrawScope,
    wavelength: Float,
    baseline: Float,
    offset: Float,
    phase: Float,
    amplitude: Float,
): Path {
    // Points run from one wavelength left of the canvas to one wavelength right of it, so the ends
    // of the line are always off screen. With wavelength 300 and a 300 px canvas, x goes from -300
    // to 600 in steps of 2, giving 451 points.
    val path = Path()
    val endX = context.size.width + wavelength
    val step = 2f
    var isFirst = true
    var x = -wavelength
    while (x <= endX) {
        // Angle = ((x + offset) / wavelength + phase) · 2π; raising phase from 0 to 1 shifts the
        // whole wave by exactly one wavelength.
        val y = sin(((x + offset) / wavelength + phase) * 2f * Math.PI).toFloat() * amplitude + baseline
        // The first sample starts the subpath and every later one adds a straight segment, so the
        // curve is a polyline with 2 px segments.
        if (isFirst) { path.moveTo(x, y); isFirst = false }
        else path.lineTo(x, y)
        x += step
    }
    return path
}
