/*
 * Holds the prompt's shared colours and two composables: a full-window dialog that shows
 * ContentLambda at index 1, and the rounded button that ContentLambda's column uses for both of
 * its actions.
 */
package posture.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.TextSizes

object GuideComponents {
    /**
     * Each colour is ARGB with alpha FF, so all are fully opaque.
     */
    val titleColor = Color(0xFF222222)
    val bodyColor = Color(0xFF888888)
    val accentColor = Color(0xFF0068FF)
    val iconBackgroundColor = Color(0xFFE6F0FF)
    val secondaryButtonColor = Color(0xFFF0F2F5)

    /**
     * A dialog holding the connect prompt: onDismissRequest closes it, as back and a tap outside
     * do, and onConnect is the confirm button.
     */
    @Composable
    fun showConnectDialog(onConnect: () -> Unit, onDismissRequest: () -> Unit) {
        // Turning off the platform default width lets card 1's fillMaxWidth(0.92f) measure against
        // the window rather than a preset dialog width.
        val properties = DialogProperties(usePlatformDefaultWidth = false)
        Dialog(onDismissRequest, properties) {
            // Order matters: onDismissRequest goes first, becoming the dismiss button, and
            // onConnect second, becoming confirm.
            ContentLambda(onDismissRequest, onConnect, 1)()
        }
    }

    @Composable
    fun drawActionButton(
        text: String,
        bgColor: Color,
        textColor: Color,
        action: () -> Unit,
        modifier: Modifier
    ) {
        // The 24dp radius is half the 48dp minimum height, so a button at that height has fully
        // round ends; clickable with Role.Button gives accessibility services button semantics.
        val outer = modifier.heightIn(min = 48.dp)
            .background(bgColor, RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = action)
        val centerAlignment = Alignment.Center
        Box(outer, centerAlignment) {
            val weight = FontWeight.Bold
            val labelSize = TextSizes.body
            // The label takes the box's centre alignment and keeps its own size.
            Text(text, color = textColor, fontWeight = weight, fontSize = labelSize)
        }
    }
}
