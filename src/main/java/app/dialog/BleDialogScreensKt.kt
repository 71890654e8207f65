/*
 * Draws the Bluetooth reconnect dialog from a BleReconnectOverlayState. A Hidden phase draws
 * nothing; otherwise one of three panels fills the dialog. Bluetooth being off takes priority,
 * then the Failed phase, then the Reconnecting phase. Each panel puts a DialogHeader wired to the
 * same close callback above a picture, a message and, where present, an action. The Bluetooth-off
 * and reconnecting panels share the ReconnectPulse animation, while the failure panel shows the
 * same icon without motion.
 */
package app.dialog

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.ride2.BleReconnectOverlayState
import app.ride2.CalibrationGridState
import app.ride2.DialogVisibility
import app.theme.BodyTextSize
import app.theme.TitleTextSize

/**
 * Fill colour for the action buttons and the colour of the attempt counter text.
 */
private val Primary = Color(0xFF0068FF)

private val Secondary = Color(0xFF222222)

private val OnSurface = Color(0xFF646566)

/**
 * Base colour of the pulse rings; PulseRing replaces its alpha on every frame.
 */
private val Error = Color(0xFF4D94FF)

/**
 * Only the phase and Bluetooth flag of the state choose what is drawn. If no onRetry is passed,
 * the retry button just closes the dialog, because onRetry defaults to onClose.
 */
@Composable
fun BleReconnectDialog(
    state: BleReconnectOverlayState,
    onClose: () -> Unit,
    onOpenDeviceDetail: (BleReconnectOverlayState) -> Unit,
    onRetry: () -> Unit = onClose,
) {
    // The Dialog window is not composed at all while hidden, so nothing is shown and nothing
    // intercepts input.
    if (state.phase == DialogVisibility.Hidden) {
        return
    }
    // Turning off the platform default width lets each panel's fillMaxWidth set the width. A back
    // press or an outside tap reaches the same onClose as the header's close button.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ReconnectDialogContent(state, onClose, onRetry, onOpenDeviceDetail)
    }
}

@Composable
private fun ReconnectDialogContent(
    state: BleReconnectOverlayState,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onOpenDeviceDetail: (BleReconnectOverlayState) -> Unit,
) {
    // Bluetooth being off outranks the phase. A failure whose resolution is the device page
    // offers that page instead of another retry.
    when {
        !state.bluetoothEnabled -> BluetoothOffContent(onClose)
        // The lambda closes over the current state, so the failure panel gets a callback with no
        // arguments and the caller still receives the state.
        state.phase == DialogVisibility.Failed -> ConnectionFailedContent(onClose, onRetry, state.failureResolution == CalibrationGridState.OPEN_DEVICE_DETAIL) { onOpenDeviceDetail(state) }
        // Reached only with Bluetooth on. Any other phase value besides Failed and Reconnecting
        // leaves the dialog window empty.
        state.phase == DialogVisibility.Reconnecting -> ReconnectingContent(state.attempt, state.maxAttempts, onClose)
    }
}

/** Two expanding, fading rings behind a gently pulsing device icon. */
@Composable
fun ReconnectPulse() {
    // One infinite transition drives all five values, so they run on a shared clock for as long as
    // the pulse stays composed.
    val transition = rememberInfiniteTransition(label = "ble-reconnect-pulse")
    // Ring 1 grows linearly from 0.58 to 1.28 over 1800 ms and then jumps back. Halfway through,
    // at 900 ms, its scale is 0.58 + 0.70 × 0.5 = 0.93.
    val ring1Scale by transition.animateFloat(
        initialValue = 0.58F,
        targetValue = 1.28F,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "ring1-scale",
    )
    // The fade runs on the same tween as ring 1's scale, so the ring is invisible when it is
    // largest. At 900 ms its alpha is 0.21.
    val ring1Alpha by transition.animateFloat(
        initialValue = 0.42F,
        targetValue = 0.0F,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
        label = "ring1-alpha",
    )
    // Ring 2 uses the same growth, but its tween has a 700 ms delay. It therefore starts later
    // than ring 1 and holds its initial values while the delay runs.
    val ring2Scale by transition.animateFloat(
        initialValue = 0.58F,
        targetValue = 1.28F,
        animationSpec = infiniteRepeatable(tween(1800, 700, LinearEasing), RepeatMode.Restart),
        label = "ring2-scale",
    )
    // Ring 2 starts dimmer than ring 1 (0.35 against 0.42) and fades to zero in step with its own
    // scale.
    val ring2Alpha by transition.animateFloat(
        initialValue = 0.35F,
        targetValue = 0.0F,
        animationSpec = infiniteRepeatable(tween(1800, 700, LinearEasing), RepeatMode.Restart),
        label = "ring2-alpha",
    )
    // Reverse mode makes the icon swell from 1.0 to 1.07 for 900 ms and shrink back for 900 ms. It
    // uses tween's default easing rather than linear.
    val iconScale by transition.animateFloat(
        initialValue = 1.0F,
        targetValue = 1.07F,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "icon-scale",
    )
    // At most a ring is 96 dp × 1.28 ≈ 123 dp wide, which fits inside the 168 dp box. Children
    // drawn later sit on top, so the icon stays above both rings.
    Box(Modifier.size(168.dp), contentAlignment = Alignment.Center) {
        PulseRing(ring1Scale, ring1Alpha)
        PulseRing(ring2Scale, ring2Alpha)
        Image(
            painter = painterResource(2131165384),
            contentDescription = null,
            modifier = Modifier.size(72.dp).scale(iconScale).clip(CircleShape),
        )
    }
}

/**
 * Panel for Bluetooth switched off. Its single button opens the system Bluetooth settings instead
 * of retrying.
 */
@Composable
fun BluetoothOffContent(onClose: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DialogHeader(stringResource(2131689543), onClose)
        Spacer(Modifier.height(20.dp))
        ReconnectPulse()
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(2131689534),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = OnSurface,
            fontSize = BodyTextSize,
            textAlign = TextAlign.Center,
            lineHeight = BodyTextSize * 1.4F,
        )
        Spacer(Modifier.height(24.dp))
        // Keying on the context keeps the same click lambda across recompositions.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        val onOpenSettings = remember(context) {
            {
                // Sends the user to the system Bluetooth settings.
                context.startActivity(
                    Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        // Clip comes before background and clickable, so both the fill and the ripple follow the
        // 24 dp rounded corners. The RectangleShape background alone would be square.
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Primary, RectangleShape)
                .clickable(role = Role.Button, onClick = onOpenSettings),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(2131689533),
                color = Color.White,
                fontWeight = FontWeight.Medium,
                fontSize = BodyTextSize,
            )
        }
    }
}

/**
 * One flag picks the message, the button label and the button action together, so they cannot
 * disagree. When isDisconnect is true, the button opens the device page instead of retrying.
 */
@Composable
fun ConnectionFailedContent(
    onClose: () -> Unit,
    onRetry: () -> Unit,
    isDisconnect: Boolean,
    onOpenDeviceDetail: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DialogHeader(stringResource(2131689539), onClose)
        Spacer(Modifier.height(20.dp))
        // The same icon as in the pulse, without animation or rings, so the failed state reads as
        // static.
        Image(
            painter = painterResource(2131165384),
            contentDescription = null,
            modifier = Modifier.size(72.dp).clip(CircleShape),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(if (isDisconnect) 2131689536 else 2131689538),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = OnSurface,
            fontSize = BodyTextSize,
            textAlign = TextAlign.Center,
            lineHeight = BodyTextSize * 1.4F,
        )
        Spacer(Modifier.height(24.dp))
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Primary, RectangleShape)
                .clickable(role = Role.Button, onClick = if (isDisconnect) onOpenDeviceDetail else onRetry),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(if (isDisconnect) 2131689535 else 2131689537),
                color = Color.White,
                fontWeight = FontWeight.Medium,
                fontSize = BodyTextSize,
            )
        }
    }
}

/**
 * Scale is applied as a draw transform before clip and background. The ring therefore keeps a 96
 * dp layout size, stays centred in its parent and grows outward visually.
 */
@Composable
fun PulseRing(scale: Float, alpha: Float) {
    Box(
        Modifier.size(96.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(Error.copy(alpha = alpha), RectangleShape)
    )
}

/**
 * Panel for an attempt in progress: header, pulse, status text and an optional attempt counter.
 */
@Composable
fun ReconnectingContent(attempt: Int, maxAttempts: Int, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DialogHeader(stringResource(2131689543), onClose)
        Spacer(Modifier.height(20.dp))
        ReconnectPulse()
        Spacer(Modifier.height(16.dp))
        Text(
            text = stringResource(2131689542),
            color = OnSurface,
            fontSize = BodyTextSize,
            textAlign = TextAlign.Center,
            lineHeight = BodyTextSize * 1.4F,
        )
        // The attempt counter only shows once a retry has started.
        if (attempt > 0) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(2131689540, attempt, maxAttempts),
                color = Primary,
                fontSize = BodyTextSize,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Centered title with a close button on the right; the leading spacer balances the button's width. */
@Composable
fun DialogHeader(title: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.size(32.dp))
        Text(
            text = title,
            modifier = Modifier.weight(1F),
            color = Secondary,
            fontSize = TitleTextSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The circle clip keeps the close button's ripple round within its 32 dp touch area.
        Box(
            modifier = Modifier.size(32.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(2131689541),
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF969799),
            )
        }
    }
}
