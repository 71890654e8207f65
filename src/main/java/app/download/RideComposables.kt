/*
 * Draws a riding dashboard in Jetpack Compose. The top half holds a posture clip or still image,
 * with a speed dial, a status badge and a download button for the clip pack on top of it. The
 * lower half holds a score row, value cards and two time-axis charts. RideScreen collects the
 * ride, sensor and device view models' flows as Compose state and passes plain values down to the
 * smaller composables, which keep no ride data of their own. User actions go back up as callbacks
 * into those view models, and flags in the ride state decide which dialogs appear. The clip plays
 * from app storage through playVideo, whose view tag records the current path, so recomposition
 * restarts playback only when the path changes.
 */
package app.download

import android.media.AudioManager
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import app.common.BadgeState
import app.dialog.alertDialog as ConfirmDialog
import app.common.ObserveLifecycle
import app.net.LambdaDispatcher
import app.components.StatusBadge
import app.device.BluetoothDialog
import app.device.DeviceSearchDialog
import app.device.DeviceViewModel
import app.device.LocationServiceDialog
import app.device.SensorHintDialog
import app.ride3.ConnectionState
import app.ride5.RideDashboardViewModel
import app.ride5.RidingDashboardState
import app.ride6.RideStatus
import app.ride6.RideUiUtils
import app.theme.AppFonts
import app.theme.TextSizes
import app.ui.ConnectionIndicator
import app.ui.RideTab
import app.ui.TabSelector
import java.io.File
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Groups the dashboard composables, drawing helpers and shared colours; it holds no mutable
 * fields, so screen state lives in Compose remember slots or in the view models.
 */
object RideComposables {
    /**
     * Used as both bottom padding and an upward offset of the lower panel, so the panel overlaps
     * the video area by this many dp and keeps the same room at its bottom edge.
     */
    const val spacingSmall = 4f
    const val iconSizeLarge = 22f

    /**
     * Returns the state's current value; reading it inside a composable subscribes that composable
     * to later changes.
     */
    fun getRideState(state: State<RidingDashboardState>): RidingDashboardState = state.value

    /**
     * Same as getRideState, for the sensor scene state.
     */
    fun getSensorState(state: State<RidingDataV2Supplement>): RidingDataV2Supplement = state.value

    /**
     * Plays the clip for the current posture from the app's files directory, falling back to the
     * fast-forward clip and then to the stop clip, and draws nothing when no clip file is usable
     * or playback has failed. rideType 0 selects the RoadRace folder and any other value the
     * MTBRace folder. A solid accent-blue cover hides the video until the player reports that
     * rendering has started.
     */
    @Composable
    fun PostureVideoPlayer(
        posture: Int?,
        rideType: Int,
        fastForward: Boolean,
        stopped: Boolean,
        modifier: Modifier
    ) {
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Holds the created view so the lifecycle observer can pause and resume it; it is set in
        // the AndroidView factory.
        val videoView = remember { mutableStateOf<AspectVideoView?>(null) }
        // True while the cover should hide the video; it is set again for each new file and
        // cleared by the render-start callback.
        val loading = remember { mutableStateOf(true) }
        // Set by the error callback; while true the composable returns before composing the view,
        // until a new path resets it.
        val playbackFailed = remember { mutableStateOf(false) }
        // Copies of the three inputs that the clip choice is keyed on; the LaunchedEffect below
        // writes them, so a changed input reaches the path only after that effect runs and
        // triggers another recomposition.
        val shownPosture = remember { mutableStateOf(posture) }
        val shownFastForward = remember { mutableStateOf(fastForward) }
        val shownStopped = remember { mutableStateOf(stopped) }
        // Restarts whenever posture, fastForward or stopped changes.
        LaunchedEffect(posture, fastForward, stopped) {
            shownPosture.value = posture
            shownFastForward.value = fastForward
            shownStopped.value = stopped
        }
        // Stopped wins over fast-forward, which wins over the posture clip; for example stopped
        // true and fastForward true with rideType 1 gives the MTBRace stop clip. A posture for
        // which getPostureVideoPath returns null plays the fast-forward clip.
        val path = remember(shownPosture.value, shownFastForward.value, shownStopped.value, rideType) {
            if (shownStopped.value) {
                if (rideType == 0) {
                    "ride_posture_videos/RoadRace/stop.mp4"
                } else {
                    "ride_posture_videos/MTBRace/stop.mp4"
                }
            } else if (shownFastForward.value) {
                if (rideType == 0) "ride_posture_videos/RoadRace/FF.mp4" else "ride_posture_videos/MTBRace/FF.mp4"
            } else {
                getPostureVideoPath(shownPosture.value, rideType)
                    ?: if (rideType == 0) "ride_posture_videos/RoadRace/FF.mp4" else "ride_posture_videos/MTBRace/FF.mp4"
            }
        }
        // Falls back to the stop clip when the wanted clip has not been downloaded.
        val file = remember(path, context) {
            // A missing path and an empty file both count as not downloaded.
            val candidate = File(context.filesDir, path)
            if (candidate.isFile && candidate.length() > 0L) {
                candidate
            } else {
                val fallbackPath = if (rideType == 0) {
                    "ride_posture_videos/RoadRace/stop.mp4"
                } else {
                    "ride_posture_videos/MTBRace/stop.mp4"
                }
                val fallback = File(context.filesDir, fallbackPath)
                // null means neither the wanted clip nor the stop clip is usable, and the early
                // return below renders nothing.
                if (!fallback.isFile || fallback.length() <= 0L) null else fallback
            }
        }
        // A new clip choice gets a fresh attempt after a failure; this effect is registered before
        // the early return, so it still runs while playback is marked failed.
        LaunchedEffect(path) {
            playbackFailed.value = false
        }
        // Puts the cover back whenever the resolved file changes, so the previous clip's last
        // frame is hidden until the new one renders.
        LaunchedEffect(file?.absolutePath) {
            loading.value = true
        }
        // Returning here removes the lifecycle observer and the AndroidView from composition,
        // which disposes them; they come back once a file is found or the failure flag resets.
        if (file == null || playbackFailed.value) return
        // Pauses the clip when the lifecycle owner pauses and starts it again on resume; keyed on
        // the owner, so a new owner registers a fresh observer and onDispose removes the old one.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> videoView.value?.pause()
                    Lifecycle.Event.ON_RESUME -> videoView.value?.start()
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
        // clipToBounds keeps the video view from drawing outside this area.
        Box(modifier = modifier.fillMaxSize().clipToBounds()) {
            AndroidView(
                factory = { viewContext ->
                    AspectVideoView(viewContext).also { view ->
                        // The muted clip takes no audio focus, so the ride's sounds play out over it.
                        view.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
                        // Stored before playback starts so the lifecycle observer can reach the
                        // view from the first pause.
                        videoView.value = view
                        // The factory runs once per view; the first clip starts here, and later
                        // file changes go through update.
                        playVideo(view, file.absolutePath, { playbackFailed.value = true }, { loading.value = false })
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    if (view.tag != file.absolutePath) {
                        // Reached only when the view's tag, which playVideo writes, differs from
                        // the current file path, so ordinary recompositions do not restart the
                        // clip; the cover goes back up until the new clip renders.
                        loading.value = true
                        playVideo(view, file.absolutePath, { playbackFailed.value = true }, { loading.value = false })
                    }
                },
            )
            // zIndex 1 keeps the cover above the video view.
            if (loading.value) {
                Box(modifier = Modifier.fillMaxSize().background(colorAccentBlue).zIndex(1f))
            }
        }
    }

    /**
     * Draws a dial from 0 to maxSpeed with a needle that eases to each new speed over 280 ms;
     * speeds above maxSpeed leave the needle at the arc's end because gaugePoint clamps the
     * fraction.
     */
    @Composable
    fun SpeedGauge(speedKmh: Float, modifier: Modifier, maxSpeed: Float = 60f) {
        // Negative speeds are clamped to 0 before animating, and the animation counts as finished
        // once it is within 0.01 of its target.
        val needle = animateFloatAsState(
            targetValue = speedKmh.coerceAtLeast(0f),
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
            visibilityThreshold = 0.01f,
            label = "speedGaugeNeedle",
        )
        val arcColor = colorWhite
        val needleColor = Color.Black
        val textMeasurer = rememberTextMeasurer()
        Canvas(modifier = modifier) {
            // Uses the shorter side so the dial stays round in a non-square area; the stroke is a
            // tenth of the radius, so a 200 px square gives radius 100 and stroke 10.
            val radius = size.minDimension / 2f
            val strokeWidth = radius * 0.1f
            // The arc is inset by half the stroke so the stroke's outer edge meets the canvas
            // bounds; startAngle 90 is straight down and the 255-degree sweep runs clockwise,
            // matching gaugePoint.
            drawArc(
                color = arcColor,
                startAngle = 90f,
                sweepAngle = 255f,
                useCenter = false,
                topLeft = Offset(center.x - radius + strokeWidth / 2f, center.y - radius + strokeWidth / 2f),
                size = Size(radius * 2f - strokeWidth, radius * 2f - strokeWidth),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
            // The needle reaches three quarters of the radius, inside the arc's stroke.
            drawLine(
                color = needleColor,
                start = center,
                end = gaugePoint(maxSpeed, needle.value, radius * 0.75f, center),
                strokeWidth = strokeWidth / 2f,
                cap = StrokeCap.Round,
            )
            drawCircle(color = arcColor, radius = strokeWidth, center = center)
            // The max-speed label sits at the arc's end, 0.55 of the radius from the centre, and
            // is centred on that point by subtracting half its measured size.
            val maxLabel = textMeasurer.measure(formatSpeed(maxSpeed))
            val labelCenter = gaugePoint(maxSpeed, maxSpeed, radius * 0.55f, center)
            drawText(
                maxLabel,
                topLeft = Offset(labelCenter.x - maxLabel.size.width / 2f, labelCenter.y - maxLabel.size.height / 2f),
            )
        }
    }

    /**
     * Draws horizontal grid lines at gridValues, text labels spread evenly from the top to the
     * bottom of the left axis strip, and a line through values spaced evenly across the remaining
     * width. Labels are placed by index, not by value, so the caller's order must match the grid
     * from top to bottom. Values outside minValue..maxValue are drawn at the nearer edge.
     */
    @Composable
    fun RangeChart(
        values: List<Float>,
        minValue: Float,
        maxValue: Float,
        labels: List<String>,
        gridValues: List<Float>,
        modifier: Modifier,
    ) {
        val textMeasurer = rememberTextMeasurer()
        val labelStyle = TextStyle(
            color = textSecondary,
            fontSize = TextSizes.caption,
            fontWeight = FontWeight.Normal,
            fontFamily = AppFonts.family,
        )
        Canvas(modifier = modifier) {
            val range = maxValue - minValue
            // A 24 dp strip on the left is kept for the labels; grid lines and the data line start
            // to its right.
            val axisWidth = 24.dp.toPx()
            gridValues.forEach { gridValue ->
                val y = pixelOffset(minValue, maxValue, this, range, gridValue)
                drawLine(screenBackground, Offset(axisWidth, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
            }
            labels.forEachIndexed { index, label ->
                val layout = textMeasurer.measure(label, labelStyle)
                // With three labels on a 100 px height they sit at 0, 50 and 100, and a single
                // label goes at the top; each is centred on its position, so the top and bottom
                // labels reach half their height past the edges.
                val y = if (labels.size > 1) size.height * index / (labels.size - 1) else 0f
                drawText(layout, topLeft = Offset(0f, y - layout.size.height / 2f))
            }
            // Fewer than two values draw no line, which also keeps stepX from dividing by zero.
            if (values.size > 1) {
                // With width 224 px, axis 24 px and 5 values, stepX is 50 and the points fall at x
                // 24, 74, 124, 174 and 224.
                val stepX = (size.width - axisWidth) / (values.size - 1)
                val line = Path()
                values.forEachIndexed { index, value ->
                    val x = axisWidth + stepX * index
                    val y = pixelOffset(minValue, maxValue, this, range, value)
                    if (index == 0) line.moveTo(x, y) else line.lineTo(x, y)
                }
                drawPath(line, primaryBlue, style = Stroke(width = 2.dp.toPx()))
            }
        }
    }

    /**
     * Maps a value to a y coordinate, with maxValue at the top (0) and minValue at the bottom
     * (height), after clamping. For min -5, max 5 and height 100, the value 2.5 gives 100 - 100 *
     * 0.75 = 25. range must equal maxValue - minValue and be non-zero.
     */
    fun pixelOffset(minValue: Float, maxValue: Float, drawScope: DrawScope, range: Float, value: Float): Float {
        val clamped = value.coerceIn(minValue, maxValue)
        return drawScope.size.height - drawScope.size.height * ((clamped - minValue) / range)
    }

    /**
     * A card with an icon title, the current value text, a RangeChart and a row of time labels.
     * The grid comes from stepping down from maxValue by step. The axis labels are always max, 0
     * and min, placed at the top, middle and bottom, so the middle label lines up with the zero
     * grid line only when minValue equals -maxValue, as in both of RideScreen's charts.
     */
    @Composable
    fun TimeAxisChart(
        title: String,
        iconRes: Int,
        valueText: String,
        values: List<Float>,
        minValue: Float,
        maxValue: Float,
        step: Float,
        timeLabels: List<String>,
        modifier: Modifier,
    ) {
        val axisLabels = listOf(formatSpeed(maxValue), formatSpeed(0.0f), formatSpeed(minValue))
        val gridValues: List<Float>
        // A non-positive step would never leave the loop below, so it is replaced by a three-line
        // grid.
        if (step <= 0f) {
            gridValues = listOf(maxValue, 0f, minValue)
        } else {
            val ticks = ArrayList<Float>()
            var tick = maxValue
            // The small tolerance keeps the last tick when repeated float subtraction leaves it a
            // hair below minValue. For max 5, min -5 and step 1 this yields 11 ticks from 5 down
            // to -5.
            while (tick >= minValue - 0.0001f) {
                ticks.add(tick)
                tick -= step
            }
            // Make sure the zero line is always part of the grid.
            if (ticks.none { abs(it) < 0.0001f }) {
                // For max 5, min -5 and step 4 the ticks are 5, 1 and -3; zero is appended and the
                // descending sort gives 5, 1, 0, -3.
                ticks.add(0f)
                ticks.sortWith(reverseOrder())
            }
            gridValues = ticks
        }
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            color = colorWhite,
            shadowElevation = 1.dp,
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                LabeledValue(title, iconRes, textSecondary, TextSizes.body, fontWeight = FontWeight.Normal)
                Text(
                    text = valueText,
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.family,
                    maxLines = 1,
                )
                // weight(1f) gives the chart all the height left after the title, the value text
                // and the time row.
                RangeChart(
                    values,
                    minValue,
                    maxValue,
                    axisLabels,
                    gridValues,
                    Modifier.fillMaxWidth().weight(1f).padding(vertical = 6.dp),
                )
                // SpaceBetween puts the first label at the left edge and the last at the right,
                // and a middle label takes the centre.
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    timeLabels.forEach { label ->
                        Text(text = label, color = textSecondary, fontSize = TextSizes.caption, maxLines = 1)
                    }
                }
            }
        }
    }

    /**
     * Shows the value with one decimal in the default locale's format, or "--" when it is null;
     * 3.14 shows as 3.1.
     */
    @Composable
    fun ValueCard(
        label: String,
        iconRes: Int,
        value: Double?,
        modifier: Modifier,
    ) {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            color = colorWhite,
            shadowElevation = 1.dp,
        ) {
            Column(
                verticalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier.fillMaxSize().padding(12.dp),
            ) {
                LabeledValue(label, iconRes, textSecondary, TextSizes.body, fontWeight = FontWeight.Normal)
                Text(
                    text = value?.let { String.format("%.1f", it) } ?: "--",
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.family,
                    maxLines = 1,
                )
            }
        }
    }

    /**
     * Drops the decimal for values within 0.001 of their integer part: 60.0 gives "60" and -0.0005
     * gives "0", while 7.4 gives "7.4" in the default locale's format.
     */
    fun formatSpeed(value: Float): String {
        if (abs(value - value.toInt()) < 0.001f) {
            return value.toInt().toString()
        }
        return String.format("%.1f", value)
    }

    /**
     * A one-row card: statusText above the score value on the left, then the duration, count and
     * distance texts, spread with SpaceBetween.
     */
    @Composable
    fun MetricCell(
        value: Int,
        durationText: String,
        countText: String,
        distanceText: String,
        statusText: String,
        modifier: Modifier,
    ) {
        Surface(
            modifier = modifier.fillMaxWidth(1f),
            shape = RoundedCornerShape(16.dp),
            color = colorWhite,
            shadowElevation = 2.dp,
        ) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            ) {
                TitleSubtitle(statusText, value.toString())
                Text(text = durationText, color = textPrimary, fontSize = TextSizes.body, maxLines = 1)
                Text(text = countText, color = textPrimary, fontSize = TextSizes.body, maxLines = 1)
                Text(text = distanceText, color = textPrimary, fontSize = TextSizes.body, maxLines = 1)
            }
        }
    }

    /**
     * Shows the number centred in a card, or "--" when it is null.
     */
    @Composable
    fun NumberBadge(value: Int?, modifier: Modifier) {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(14.dp),
            color = colorWhite,
            shadowElevation = 1.dp,
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Text(
                    text = value?.toString() ?: "--",
                    color = textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.family,
                )
            }
        }
    }

    /**
     * An icon followed by one line of text; the icon size follows the font size's bare number
     * whatever its unit, so 14 gives 24.5 dp, 16 gives 28 clamped to 26, and 10 gives 17.5 raised
     * to 20.
     */
    @Composable
    fun LabeledValue(
        label: String,
        iconRes: Int,
        color: Color,
        fontSize: TextUnit,
        modifier: Modifier = Modifier,
        fontWeight: FontWeight,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = modifier,
        ) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size((fontSize.value * 1.75f).coerceIn(20f, 26f).dp),
                contentScale = ContentScale.Fit,
            )
            Text(text = label, color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1)
        }
    }

    /**
     * A round button whose face follows the pack state. Downloading shows a progress ring and the
     * percentage, Paused the ring and a pause icon, DownloadFailed a refresh icon, and any other
     * state a download icon with the size in MB. The whole circle is clickable and always calls
     * onClick; RideVideoPanel decides what a click means.
     */
    @Composable
    fun DownloadButton(state: PackState, sizeMb: Int, onClick: () -> Unit, modifier: Modifier) {
        val downloading = state is Downloading
        val progressPercent: Int? = when (state) {
            is Downloading -> state.percent
            is Paused -> state.percent
            else -> null
        }
        val showProgress = downloading || state is Paused
        // The percent is clamped to 0..100 and turned into a fraction, and a missing percent
        // counts as 0; at 45 percent the ring sweeps 162 degrees.
        val progress = (progressPercent ?: 0).coerceIn(0, 100) / 100.0f
        val description = if (downloading) {
            stringResource(2131689793)
        } else if (state is Paused) {
            stringResource(2131689794)
        } else if (state is DownloadFailed) {
            stringResource(2131689792)
        } else {
            stringResource(2131689795)
        }
        Box(
            contentAlignment = Alignment.Center,
            modifier = modifier.clip(CircleShape).clickable(onClick = onClick),
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // A white face lies behind the ring while progress is shown, and a translucent
                // dark face otherwise, so the white icon stands out.
                drawCircle(color = if (showProgress) colorWhite else Color.Black.copy(alpha = 0.35f))
                if (showProgress) {
                    val stroke = 3.dp.toPx()
                    // Starts at 12 o'clock (-90 degrees) and runs clockwise, inset by half the
                    // stroke like the gauge arc.
                    drawArc(
                        color = primaryBlue,
                        startAngle = -90f,
                        sweepAngle = 360f * progress,
                        useCenter = false,
                        topLeft = Offset(stroke / 2f, stroke / 2f),
                        size = Size(size.width - stroke, size.height - stroke),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
            }
            if (state is Paused) {
                Icon(Icons.Filled.Pause, description, Modifier.size(26.dp), tint = primaryBlue)
            } else if (downloading) {
                Text(
                    text = "${progressPercent ?: 0}%",
                    color = primaryBlue,
                    fontSize = TextSizes.body,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = AppFonts.family,
                )
            } else if (state is DownloadFailed) {
                Icon(Icons.Filled.Refresh, description, Modifier.size(22.dp), tint = colorWhite)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Download, description, Modifier.size(18.dp), tint = colorWhite)
                    Text(
                        text = "${sizeMb}M",
                        color = colorWhite,
                        fontSize = TextSizes.caption,
                        fontWeight = FontWeight.Medium,
                        fontFamily = AppFonts.family,
                    )
                }
            }
        }
    }

    /**
     * The top half of the dashboard. It shows the posture clip once the pack is PackReady,
     * otherwise a still image for the ride type. A status badge sits at the top right, the speed
     * dial at the bottom left and, until the pack is ready, the download button at the bottom
     * right.
     */
    @Composable
    fun RideVideoPanel(
        speed: Float,
        speedUnavailable: Boolean,
        posture: Int?,
        rideType: Int,
        fastForward: Boolean,
        stopped: Boolean,
        downloadState: PackState,
        onDownloadClick: () -> Unit,
        badgeState: BadgeState,
        onBadgeClick: () -> Unit,
        modifier: Modifier,
    ) {
        // When speed is unavailable the needle rests at 0 and the text shows "--".
        val gaugeSpeed = if (speedUnavailable) 0f else speed
        val speedText = if (speedUnavailable) "--" else String.format("%.1f", speed)
        val downloaded = downloadState is PackReady
        val showDownloadDialog = remember { mutableStateOf(false) }
        // rideType 0 picks the road pack and any other value the mountain pack, matching the
        // folder choice in PostureVideoPlayer; the pack size feeds both the button label and the
        // confirmation text.
        val videoPack = if (rideType == 0) PostureVideoPack.ROAD else PostureVideoPack.MOUNTAIN
        val sizeMb = videoPack.sizeMb
        Box(modifier = modifier) {
            if (downloaded) {
                PostureVideoPlayer(posture, rideType, fastForward, stopped, Modifier.fillMaxSize())
            } else {
                Image(
                    painter = painterResource(if (rideType == 0) 2131165438 else 2131165437),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Crop,
                )
            }
            StatusBadge(badgeState, onBadgeClick, Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 12.dp))
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The dial takes half of the panel's shorter side, so a 400 by 240 dp panel gets a
                // 120 dp dial.
                val gaugeSize = minOf(maxWidth, maxHeight) * 0.5f
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 16.dp, bottom = 12.dp).size(gaugeSize),
                ) {
                    SpeedGauge(gaugeSpeed, Modifier.fillMaxSize())
                    Text(
                        text = speedText,
                        color = colorWhite,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = AppFonts.family,
                    )
                }
            }
            if (!downloaded) {
                DownloadButton(
                    downloadState,
                    sizeMb,
                    {
                        // While a download is running or paused, the click goes straight to
                        // onDownloadClick; from any other state it first asks for confirmation.
                        if (downloadState is Downloading || downloadState is Paused) {
                            onDownloadClick()
                        } else {
                            showDownloadDialog.value = true
                        }
                    },
                    Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 16.dp).size(56.dp),
                )
            }
        }
        if (showDownloadDialog.value) {
            // Every way of closing this dialog hides it, and only the confirm action calls
            // onDownloadClick.
            ConfirmDialog(
                stringResource(2131689791),
                stringResource(2131689789, sizeMb),
                { showDownloadDialog.value = false },
                stringResource(2131689790),
                stringResource(2131689788),
                {
                    showDownloadDialog.value = false
                    onDownloadClick()
                },
                { showDownloadDialog.value = false },
            )
        }
    }

    /**
     * One row with the back button, the tab selector fixed on the data tab and the connection
     * indicator; choosing any other tab calls onOpenNavigation, while choosing the data tab again
     * does nothing.
     */
    @Composable
    fun RideTopBar(onBack: () -> Unit, onOpenNavigation: () -> Unit, connectionState: ConnectionState) {
        Box(modifier = Modifier.fillMaxWidth(1f).padding(horizontal = 12.dp, vertical = 6.dp)) {
            Surface(
                modifier = Modifier.align(Alignment.CenterStart).size(36.dp).clickable(onClick = onBack),
                shape = RoundedCornerShape(10.dp),
                color = colorWhite,
                shadowElevation = 2.dp,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = textPrimary,
                    )
                }
            }
            TabSelector(
                RideTab.DATA,
                { tab -> if (tab != RideTab.DATA) onOpenNavigation() },
                modifier = Modifier.align(Alignment.Center),
            )
            ConnectionIndicator(connectionState, Modifier.align(Alignment.CenterEnd))
        }
    }

    /**
     * Root of the dashboard. It collects the ride, badge, device, sensor and connection flows as
     * state, turns their flags into one-shot side effects and dialogs, and lays out the video
     * panel, metric rows, control bar and calibration overlay. Each LaunchedEffect is keyed on one
     * flag, so it runs when that value changes and acts only when the new value is set.
     */
    @Composable
    fun RideScreen(
        onBack: () -> Unit,
        onOpenNavigation: () -> Unit,
        onOpenInstallationCalibration: () -> Unit,
        rideViewModel: RideDashboardViewModel = viewModel(),
        sensorViewModel: RidingViewModel = viewModel(),
    ) {
        val rideState = rideViewModel.state.collectAsState()
        val badgeState = rideViewModel.badgeState.collectAsState()
        // Forwards each lifecycle event of this screen to the ride view model.
        ObserveLifecycle(rideViewModel::onLifecycleEvent)
        val deviceViewModel: DeviceViewModel = viewModel()
        val deviceState = deviceViewModel.uiState.collectAsState()
        val sensorState = sensorViewModel.postureSceneFlow.collectAsState()
        val connectionState = sensorViewModel.connectionState.collectAsState()
        // The control bar's state, as the view model's finishRide reads it (STOPPING while finishing).
        val controlState = if (rideState.value.isFinishing) RideStatus.STOPPING
            else if (rideState.value.isActionInProgress) RideStatus.STARTING
            else RideUiUtils.controlOf(rideState.value.sessionState)
        // The reset confirmation's visibility lives here rather than in a view model, so it starts
        // closed whenever RideScreen enters composition.
        val showResetDialog = remember { mutableStateOf(false) }
        // Leaves the screen once the ride is reported closed; keyed on the flag, so it fires again
        // only after the flag goes back to false and then true.
        LaunchedEffect(rideState.value.rideClosed) {
            if (rideState.value.rideClosed) onBack()
        }
        // A failed start, pause, resume, finish or save is told once, as the riding screen tells its own.
        val context = LocalContext.current
        LaunchedEffect(rideState.value.error) {
            rideState.value.error?.let {
                Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                // Clearing the error sets the key back to null, so a later error with the same
                // text changes the key again and is shown.
                rideViewModel.dismissError()
            }
        }
        // Starts a device scan when asked; in this screen the scan is stopped from the device
        // search dialog's dismiss handler.
        LaunchedEffect(rideState.value.scanRequested) {
            if (rideState.value.scanRequested) deviceViewModel.startScan()
        }
        LaunchedEffect(rideState.value.showDeviceSearchDialog) {
            if (rideState.value.showDeviceSearchDialog) rideViewModel.onDeviceSearchDialogShown()
        }
        // A null Bluetooth state is not forwarded; only true or false reach the view model.
        LaunchedEffect(deviceState.value.bluetoothEnabled) {
            deviceState.value.bluetoothEnabled?.let { rideViewModel.onBluetoothStateChanged(it) }
        }
        LaunchedEffect(deviceState.value.locationEnabled) {
            deviceState.value.locationEnabled?.let { rideViewModel.onLocationStateChanged(it) }
        }
        // The dashboard is the page-switch swipe's zone (RidingDataV2Activity arms the swipe inside it).
        Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { LambdaDispatcher(10)(it) }) {
            // The two halves both have weight 1.55, so each gets half of the height.
            Column(modifier = Modifier.fillMaxSize().background(screenBackground)) {
                Column(
                    modifier = Modifier.weight(1.55f).fillMaxWidth(1f).background(gradientBrushLight).statusBarsPadding()
                ) {
                    RideTopBar(onBack, onOpenNavigation, connectionState.value)
                    // Speed and GPS waiting come from the ride state; posture, vehicle type,
                    // fallback and pause flags and the pack status come from the sensor state, and
                    // download clicks go to the sensor view model.
                    RideVideoPanel(
                        rideState.value.speedKmh,
                        rideState.value.isWaitingForGps,
                        sensorState.value.displayPosture,
                        sensorState.value.vehicleType,
                        getSensorState(sensorState).showPostureFallback,
                        getSensorState(sensorState).showPauseVideo,
                        getSensorState(sensorState).videoPackStatus,
                        sensorViewModel::onDownloadClick,
                        badgeState.value,
                        rideViewModel::onBadgeClick,
                        Modifier.weight(1f).fillMaxSize().clipToBounds(),
                    )
                }
                // The negative offset pulls the lower half up by spacingSmall over the upper half,
                // zIndex 1 draws it on top, and the matching bottom padding keeps its content
                // clear of the bottom edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier
                        .weight(1.55f)
                        .fillMaxSize()
                        .background(gradientBrushDark)
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = spacingSmall.dp)
                        .offset(y = -spacingSmall.dp)
                        .zIndex(1f),
                ) {
                    // The status line shows postureText, unless the pause clip is showing or
                    // postureText is null; in those cases the scene label takes its place.
                    MetricCell(
                        getRideState(rideState).score,
                        getRideState(rideState).elapsed,
                        getRideState(rideState).calories,
                        getRideState(rideState).mileageKm,
                        getRideState(rideState).postureText?.takeUnless { getSensorState(sensorState).showPauseVideo }
                            ?: getSensorState(sensorState).postureSceneLabel,
                        Modifier.weight(0.88f).fillMaxSize(),
                    )
                    // Weights 0.88, 0.5 and 0.78 share the lower half's height among the metric
                    // cell, the score row and the chart row.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.weight(0.5f).fillMaxSize(),
                    ) {
                        ValueCard(
                            stringResource(2131689799),
                            2131165424,
                            getSensorState(sensorState).paceScore,
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                        ValueCard(
                            stringResource(2131689800),
                            2131165425,
                            getSensorState(sensorState).postureScore,
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                        NumberBadge(getSensorState(sensorState).cadence, Modifier.weight(1f).fillMaxHeight())
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.weight(0.78f).fillMaxSize(),
                    ) {
                        val balanceTitle = stringResource(2131689784)
                        // The acceleration gets an explicit sign and two decimals, so 1.234 shows
                        // as "+1.23", followed by a resource string.
                        val balanceText = formatSignedOffset(getRideState(rideState).acceleration) +
                            stringResource(2131689785)
                        val balanceHistory = getRideState(rideState).accelerationChart
                        val balanceStart = getRideState(rideState).chartStartTimeLabel
                        // The balance chart spans -5 to 5 with a grid line every 1, so the ticks
                        // include zero; the first time label falls back to "--:--" when the start
                        // label is empty.
                        TimeAxisChart(
                            balanceTitle,
                            2131165422,
                            balanceText,
                            balanceHistory,
                            -5.0f,
                            5.0f,
                            1.0f,
                            listOf(if (balanceStart.isEmpty()) "--:--" else balanceStart, "", "\u73b0\u5728"),
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                        val tiltTitle = stringResource(2131689801)
                        // The realtime slope is used when it is set, and the stored slope when it
                        // is null.
                        val tiltText = formatSignedOffset(getRideState(rideState).displayRealtimeSlope ?: getRideState(rideState).slope) +
                            stringResource(2131689802)
                        val tiltHistory = getRideState(rideState).slopeChart
                        val tiltStart = getRideState(rideState).chartStartTimeLabel
                        // The tilt chart spans -15 to 15 with a grid line every 3, which gives
                        // eleven lines including zero.
                        TimeAxisChart(
                            tiltTitle,
                            2131165426,
                            tiltText,
                            tiltHistory,
                            -15.0f,
                            15.0f,
                            3.0f,
                            listOf(if (tiltStart.isNotEmpty()) tiltStart else "--:--", "", "\u73b0\u5728"),
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
            }
            // Composed after the column in the same Box, so it draws above the dashboard; its
            // reset action only opens the confirmation dialog below.
            RideUiUtils.RideControlBar(
                controlState,
                getRideState(rideState).isActionInProgress,
                getRideState(rideState).stopUploadFlushedChunkCount,
                getRideState(rideState).stopUploadTotalChunkCount,
                rideViewModel::onToggleRecording,
                { showResetDialog.value = true },
            )
            // Back presses, outside taps and dismiss requests close the dialog without resetting,
            // and only the confirm action finishes the ride.
            if (showResetDialog.value) {
                ConfirmDialog(
                    title = stringResource(2131689821),
                    message = stringResource(2131689820),
                    onDismissRequest = { showResetDialog.value = false },
                    confirmText = stringResource(2131689819),
                    onConfirm = {
                        rideViewModel.finishRide(true)
                        showResetDialog.value = false
                    },
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                )
            }
            // This dialog only closes through the view model's confirm or cancel handlers, which
            // are expected to clear finishRetryPending.
            if (getRideState(rideState).finishRetryPending) {
                // Confirm calls finishRide(true) without hiding the dialog here; the dialog stays
                // up for as long as finishRetryPending is set.
                ConfirmDialog(
                    title = stringResource(2131689677),
                    message = stringResource(2131689676),
                    onDismissRequest = {},
                    confirmText = stringResource(2131689675),
                    dismissText = stringResource(2131689674),
                    onConfirm = { rideViewModel.finishRide(true) },
                    onDismiss = rideViewModel::dismissFinishRetry,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                )
            }
            // Both confirm and dismiss clear the choice first, and confirm then opens installation
            // calibration.
            if (getRideState(rideState).installationCalibrationChoiceRequired) {
                ConfirmDialog(
                    title = stringResource(2131689683),
                    message = stringResource(2131689682),
                    onDismissRequest = rideViewModel::dismissInstallationCalibrationChoice,
                    confirmText = stringResource(2131689681),
                    onConfirm = {
                        rideViewModel.dismissInstallationCalibrationChoice()
                        onOpenInstallationCalibration()
                    },
                )
            }
            if (getRideState(rideState).showBluetoothDialog) {
                BluetoothDialog(
                    rideViewModel::onEnableBluetooth,
                    rideViewModel::onBluetoothDialogCancel,
                    rideViewModel::onBluetoothDialogDismiss,
                )
            }
            if (getRideState(rideState).showLocationDialog) {
                LocationServiceDialog(rideViewModel::onLocationDialogDismiss)
            }
            if (getRideState(rideState).showDeviceSearchDialog) {
                // Dismissing stops the scan that scanRequested started before telling the view
                // model.
                DeviceSearchDialog({
                    deviceViewModel.stopScan()
                    rideViewModel.onDeviceSearchDialogDismiss()
                })
            }
            if (getRideState(rideState).showSensorDialog) {
                SensorHintDialog(rideViewModel::onSensorDialogDismiss)
            }
            // Composed last in the Box, so it draws above the dashboard; it gets the current ride
            // state value.
            DashboardPostureCalibration(rideViewModel, rideState.value)
        }
    }

    // The dial sweeps 255 degrees clockwise, starting straight down from the center.
    fun gaugePoint(maxValue: Float, value: Float, radius: Float, center: Offset): Offset {
        // For maxValue 60 and value 30, the fraction 0.5 gives 217.5 degrees, about (-0.79, -0.61)
        // times the radius from the centre, which is up and left because screen y grows downward;
        // 0 points straight down, and anything above maxValue stops at 345 degrees.
        val angle = Math.toRadians(((value / maxValue).coerceIn(0f, 1f) * 255f + 90f).toDouble())
        return Offset(center.x + (cos(angle) * radius).toFloat(), center.y + (sin(angle) * radius).toFloat())
    }

    /**
     * Sets the tag before the listeners and the path, so the AndroidView update check sees the new
     * path at once. The error listener returns true so the error counts as handled, and only the
     * render-start info message clears the cover, leaving other info codes unhandled.
     */
    fun playVideo(view: AspectVideoView, path: String, onError: () -> Unit, onRenderStart: () -> Unit) {
        view.tag = path
        view.setOnErrorListener { _, _, _ ->
            onError()
            true
        }
        view.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                onRenderStart()
                true
            } else {
                false
            }
        }
        view.setOnPreparedListener(PreparedListener(view))
        view.setVideoPath(path)
    }

    fun formatSignedOffset(value: Float): String {
        // The magnitude is rounded to two decimals before deciding on a sign. A tiny value like
        // -0.004 therefore shows as "0.00" (in the phone's number format), not "-0.00". For example,
        // 1.234 becomes "+1.23" and -0.5 becomes "-0.50".
        val formatted = String.format("%.2f", abs(value))
        // Compares against zero formatted the same way, so the check holds whatever decimal
        // separator the locale uses.
        if (formatted == String.format("%.2f", 0f)) {
            return formatted
        }
        val sign: String
        // Zero-looking values have already returned, so "-" is reached only for values that round
        // to a non-zero negative magnitude.
        if (value > 0f) {
            sign = "+"
        } else {
            sign = "-"
        }
        return sign + formatted
    }

    /**
     * The metric cell's left column: a small grey title above a larger bold value, centred
     * horizontally.
     */
    @Composable
    fun TitleSubtitle(title: String, subtitle: String) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = title, color = textSecondary, fontSize = TextSizes.body, maxLines = 1)
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.family,
                maxLines = 1,
            )
        }
    }

    /**
     * The platform integer form of the same colour as colorAccentBlue, for android.graphics APIs.
     */
    val accentColorArgb = android.graphics.Color.parseColor("#ACC2EA")
    val colorWhite = Color.White
    val screenBackground = Color(0xFFDFE5F2)
    val colorAccentBlue = Color(0xFFACC2EA)
    val primaryBlue = Color(0xFF1677FF)
    val textPrimary = Color(0xFF1A1A1A)
    val textSecondary = Color(0xFF8A8F96)
    /**
     * The top half fades from the background tint down to the accent, and the bottom half starts
     * at the accent, so the two halves meet in the same colour.
     */
    val gradientBrushLight = Brush.verticalGradient(listOf(screenBackground, colorAccentBlue))
    val gradientBrushDark = Brush.verticalGradient(listOf(colorAccentBlue, Color(0xFFF6F6F6)))

}
