/*
 * Draws a pill-shaped ride control: a grey rounded track with a centered caption, and a circular
 * knob on top that shows pause, resume or nothing while busy. PlaybackSlider measures the track,
 * keeps the drag offset in pixels and shifts the knob by that offset through its start padding.
 * Tapping the knob calls onToggle, and dragging it to the far end and releasing there calls
 * onStop. Knob color comes from controlColor, and the icon comes from the ride status ordinal.
 * ControlLabel is a separate spinner with an optional caption.
 */
package app.ride6

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.theme.HintTextSize
import app.theme.LabelTextSize
import app.ride6.RideUiUtils.canToggle
import com.valvivio.novuto.R
import kotlin.math.max

@Composable
fun ControlLabel(text: String?, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The spinner sits in a fixed 56dp box, and the caption is placed 8dp below it; a null
        // text leaves only the spinner.
        Box(modifier = Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color(0xFF3D9BFF))
        }
        if (text != null) {
            Text(text, color = textColor, fontSize = LabelTextSize)
        }
    }
}

@Composable
fun PlaybackSlider(
    control: RideStatus,
    isBusy: Boolean,
    onToggle: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    showLabels: Boolean = true,
    dragProgress: Float? = null,
    isPresloading: Boolean? = null,
) {
    // Stays 0 until onSizeChanged reports the track width, so travelPx is 0 on the first frame and
    // the knob cannot move yet.
    var trackWidthPx by remember { mutableStateOf(0f) }
    var isDragging by remember { mutableStateOf(false) }
    var dragPx by remember { mutableFloatStateOf(0f) }
    val density = LocalDensity.current
    val knobSizePx = with(density) { 44.dp.toPx() }
    val horizontalPaddingPx = with(density) { 4.dp.toPx() }
    // The knob's travel is the track width minus the knob and both 4dp insets, floored at 0. For
    // example, at density 2 a 300px track gives 300 - 88 - 16 = 196px.
    val travelPx = remember(trackWidthPx, knobSizePx, horizontalPaddingPx) {
        max(trackWidthPx - knobSizePx - horizontalPaddingPx * 2, 0f)
    }
    // A non-null dragProgress replaces the local offset. It is also treated as pixels, because it
    // goes through toDp below.
    val effectiveDrag = dragProgress ?: dragPx
    // Tapping is allowed when canToggle (called with false as its second argument) permits it, or
    // whenever the ride is READY_TO_START, whatever the busy flag says.
    val leftActionEnabled = canToggle(control, false, isBusy) || control == RideStatus.READY_TO_START
    // A non-null isPresloading decides the busy look; when it is null, the knob turns red and
    // hides its icon for as long as a drag lasts.
    val effectiveIsBusy = isPresloading ?: isDragging
    val knobOffset = with(density) { effectiveDrag.toDp() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .height(52.dp)
            .onSizeChanged { trackWidthPx = it.width.toFloat() },
    ) {
        // Drawn first so the knob, declared after it, paints on top of the track.
        CircleLabel(Modifier.fillMaxSize())

        PlayPauseButton(
            control = control,
            isBusy = effectiveIsBusy,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 4.dp + knobOffset)
                .then(
                    if (showLabels && leftActionEnabled) {
                        // The keys restart the tap detector when the status or the enabled flag
                        // changes; when labels are hidden, no tap handler is attached.
                        Modifier.pointerInput(control, leftActionEnabled) {
                            detectTapGestures(onTap = { onToggle() })
                        }
                    } else {
                        Modifier
                    },
                )
                .then(
                    if (showLabels) {
                        // Sliding the knob all the way to the end stops the ride.
                        Modifier.pointerInput(control, isBusy, travelPx) {
                            // travelPx is a key because the callbacks capture it, so a new track
                            // width restarts detection with the right limit. dragPx is clamped to
                            // 0..travelPx, so only a drag to the exact end (196 of 196px) passes
                            // the stop test.
                            detectHorizontalDragGestures(
                                onDragStart = { isDragging = true },
                                onDragEnd = {
                                    if (dragPx >= travelPx) {
                                        // A release short of the end does nothing except snap the
                                        // knob back to 0, just as a cancel does.
                                        onStop()
                                    }
                                    isDragging = false
                                    dragPx = 0f
                                },
                                onDragCancel = {
                                    isDragging = false
                                    dragPx = 0f
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    isDragging = true
                                    dragPx = (dragPx + dragAmount).coerceIn(0f, travelPx)
                                },
                            )
                        }
                    } else {
                        // Without labels, the knob only displays state and takes no gestures.
                        Modifier
                    },
                ),
        )
    }
}

@Composable
fun PlayPauseButton(
    control: RideStatus,
    isBusy: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .background(
                controlColor(control, isBusy),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // A busy knob is left empty, so only its red background shows.
            isBusy -> Unit
            // The states at ordinals 0 and 4 show the resume icon; all others show pause.
            control.ordinal != 0 && control.ordinal != 4 -> Image(
                painter = painterResource(R.drawable.ic_player_pause),
                contentDescription = "暂停",
                modifier = Modifier.size(22.dp),
            )
            else -> Image(
                painter = painterResource(R.drawable.ic_player_play),
                contentDescription = "继续",
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

@Composable
fun CircleLabel(modifier: Modifier) {
    Box(
        modifier = modifier
            .background(primaryColor, RoundedCornerShape(26.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The caption is centered across the whole track, so the knob slides over it.
        Text(stringResource(R.string.history_screen_title_fff1), color = textColor, fontSize = HintTextSize)
    }
}

fun controlColor(control: RideStatus, isBusy: Boolean): Color {
    return when {
        // The busy red takes priority over any status; only PAUSED gets blue, and every other
        // status is teal.
        isBusy -> Color(0xFFE84742)
        control == RideStatus.PAUSED -> Color(0xFF0877FF)
        else -> Color(0xFF16BFAE)
    }
}

private val primaryColor = Color(0xFF484F56)
/**
 * Shared by the caption in CircleLabel and the optional text in ControlLabel.
 */
private val textColor = Color(0xFF9AA3AE)
private val disabledColor = Color(0xFF2C3035)
