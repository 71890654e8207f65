/*
 * Shows a ride-mode onboarding dialog. ContentScaffold opens a dialog that is not held to the
 * platform's default width and puts SkipStartButtons inside it. SkipStartButtons stacks a picture,
 * a title, a light-blue card with two LabelledText rows, and a row with two buttons of equal
 * width. The callbacks pass straight through with no state kept, so the caller decides what
 * skipping, starting or dismissing does.
 */
@file:JvmName("OnboardingScreens")

package posture.calibration

import com.valvivio.novuto.R
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.bodyFontSize
import app.theme.titleFontSize

/**
 * Colors are packed ARGB values, with the top byte as alpha: 0x99 gives about 60% opacity
 * (153/255), and 0xFF is fully opaque.
 */
private val colorShadow = Color(0x99000000)
private val colorLightBlue = Color(0xFFEAF2FF)
private val colorBlue = Color(0xFF0068FF)
private val colorGray = Color(0xFF666666)
private val colorDarkGray = Color(0xFF1A1A1A)

/** Intro content: picture, title, a card with two feature rows, then SKIP (outlined) + START RIDE (solid blue). */
@Composable
fun SkipStartButtons(onSkip: () -> Unit, onStart: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so anything it adds wraps outside the 20dp
    // and 24dp inner padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes the picture decorative for accessibility services. Fit
        // scales it into the 88dp box without cropping.
        Image(
            painter = painterResource(R.drawable.bike701),
            contentDescription = null,
            modifier = Modifier.size(88.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            stringResource(R.string.txt_ride_mode_coach_hold_lower_back_coach_quiet_or_t),
            color = colorDarkGray,
            fontSize = titleFontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))

        // The background comes before the padding, so the blue fills the padded area. Swapping the
        // two would shrink the blue to the bare text. spacedBy puts the 14dp gap only between the
        // rows.
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(color = colorLightBlue, shape = RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            LabelledText(
                stringResource(R.string.txt_label_lower_back_coach),
                stringResource(R.string.txt_quiet_or_tactile_cues),
                stringResource(R.string.txt_beeps_detected_fall_abs),
            )
            LabelledText(
                stringResource(R.string.txt_label_body_position_ai),
                stringResource(R.string.txt_beeps_visual_coaching_status),
                stringResource(R.string.txt_beeps_cv_model_sensitivity),
            )
        }
        Spacer(Modifier.height(20.dp))

        // For example, on a 360dp-wide window the outer padding leaves 320dp. Taking away the 12dp
        // gap leaves 308dp, so each weighted button gets 154dp.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // defaultMinSize(minWidth = 0.dp) lifts the Material button's default minimum width,
            // so both buttons can shrink on narrow screens. heightIn keeps at least 44dp of touch
            // height.
            OutlinedButton(
                onClick = onSkip,
                modifier = Modifier.weight(1f).defaultMinSize(minWidth = 0.dp).heightIn(min = 44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = colorBlue),
                border = BorderStroke(1.dp, colorBlue),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
            ) { Text("Skip", fontWeight = FontWeight.Bold, color = colorBlue) }
            Button(
                onClick = onStart,
                modifier = Modifier.weight(1f).defaultMinSize(minWidth = 0.dp).heightIn(min = 44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colorBlue, contentColor = Color.White),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
            ) { Text("Start Ride", fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
fun LabelledText(label: String, value1: String, value2: String) {
    // Blue bullet, then the label above a two-tone line: value1 in blue, value2 in gray
    Row {
        // The Spacer draws the bullet: its background is applied after the padding, so only the
        // 6dp circle is colored. The 7dp top padding lowers it toward the first text line.
        Spacer(
            modifier = Modifier
                .padding(top = 7.dp)
                .size(6.dp)
                .background(
                    color = colorBlue,
                    shape = CircleShape
                )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the column whatever width is left after the 6dp dot and the 8dp gap, so
        // long text wraps there.
        Column(
            modifier = Modifier.weight(1f),
        )
        {
            Text(
                label,
                color = colorDarkGray,
                fontSize = bodyFontSize,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Both values sit in one Text, so they flow and wrap as a single paragraph. If
            // bodyFontSize is 14.sp, the lines are 19.6.sp apart.
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        style = SpanStyle(
                            color = colorBlue,
                            fontWeight = FontWeight.Medium,
                        )
                    ) {
                        // No separator is appended between the two spans, so any space between
                        // them has to come from the strings themselves.
                        append(value1)
                    }
                    withStyle(
                        style = SpanStyle(
                            color = colorGray,
                        )
                    ) {
                        append(value2)
                    }
                },
                fontSize = bodyFontSize,
                lineHeight = bodyFontSize * 1.4f,
            )
        }
    }
}

/**
 * Neither button calls onDismiss. onSkip and onStart must close the dialog themselves, while
 * onDismiss handles back presses and taps outside the dialog, which DialogProperties allows by
 * default.
 */
@Composable
fun ContentScaffold(onSkip: () -> Unit, onStart: () -> Unit, onDismiss: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets fillMaxWidth in SkipStartButtons span the whole
    // window width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        SkipStartButtons(onSkip, onStart)
    }
}
