/*
 * Shows an optional hint as a white, shadowed, tappable card that passes taps to its caller; a
 * null hint composes nothing.
 */
package app.hint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A tappable hint under the signal chip; nothing shows while there is no hint. */
@Composable
fun HintBanner(hint: String?, onClick: () -> Unit) {
    if (hint == null) return
    // The clickable sits on the Surface's modifier, so the whole card, padding included, takes the
    // tap.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = Color.White,
        shadowElevation = 3.dp,
    ) {
        Text(hint, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = Color(0xFF0877FF), fontSize = 13.sp)
    }
}
