/*
 * Draws the calibration countdown card and runs it inside a dialog the user can't dismiss.
 * OnFinishedEffect keeps the remaining seconds in Compose state. A LaunchedEffect lowers that
 * count once per second and calls onFinished at zero. Each change recomposes showCountdown, which
 * formats the count into the button label.
 */
package posture.calibration

import com.valvivio.novuto.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material3.Text as LabelText
import kotlinx.coroutines.delay
import app.theme.BodyFontSize
import app.theme.TitleFontSize

private const val Zero = 0
/**
 * Colors are 0xAARRGGBB and all fully opaque.
 */
private val ButtonColor = Color(0xFF0068FF)
private val TextColor = Color(0xFF1A1A1A)
private val SubtitleColor = Color(0xFF666666)

/**
 * Renders only from count and holds no state of its own.
 */
@Composable
fun showCountdown(
    count: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Image(
            painter = painterResource(R.drawable.posture_calibration),
            contentDescription = null,
            modifier = Modifier.size(width = 140.dp, height = 100.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.stand_up_tall),
            color = TextColor,
            fontSize = TitleFontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(R.string.getting_ready),
            color = SubtitleColor,
            fontSize = BodyFontSize,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Styled like a button but has no click handler; it only displays the counting_in text
        // formatted with count.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .background(ButtonColor, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) {

            LabelText(
                text = stringResource(R.string.counting_in, count),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = BodyFontSize
            )
        }
    }
}

// Shows the countdown in a non-dismissable dialog and calls onFinished once it reaches zero.
@Composable
fun OnFinishedEffect(onFinished: () -> Unit, seconds: Int = 2) {
    // Keying remember on seconds matches the LaunchedEffect key, so a new seconds value resets the
    // count and restarts the timer together.
    var count by remember(seconds) { mutableIntStateOf(seconds) }
    LaunchedEffect(seconds) {
        // With seconds = 2, the dialog shows 2, then 1 after one second, then 0 after two, and
        // onFinished runs. A seconds value of 0 or less calls onFinished at once.
        while (count > Zero) {
            delay(1000L)
            count--
        }
        // Runs once per launch of the effect; leaving composition earlier cancels the delay and
        // skips it. The dialog keeps showing 0 until the caller stops composing it.
        onFinished()
    }
    // Both dismiss paths are off and onDismissRequest does nothing, so the dialog goes away only
    // when the caller stops composing it. Platform default width is off, so the content sets its
    // own width.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        showCountdown(count)
    }
}
