/*
 * Draws the dashboard's device badge from a BadgeState; the state alone decides whether the badge
 * shows, whether taps reach onClick, and which colour and label it uses.
 */
package app.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.common.BadgeState
import app.theme.TextSizes
import com.valvivio.novuto.R

/** The dashboard's device badge: a tap connects the ride's device; hidden while there is nothing to do. */
@Composable
fun StatusBadge(state: BadgeState, onClick: () -> Unit, modifier: Modifier) {
    // With neither flag set there is nothing to connect or wait for, so nothing is composed;
    // inProgress alone still shows the badge.
    if (!state.enabled && !state.inProgress) return
    // Taps pass only while enabled and no connect runs, so enabled=true with inProgress=true shows
    // a visible but inert badge.
    Surface(
        modifier = modifier.clickable(enabled = state.enabled && !state.inProgress, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (state.inProgress) Color(0xFFA86400) else Color(0xFF1677FF),
    ) {
        Text(
            text = stringResource(if (state.inProgress) R.string.dash_badge_connecting else R.string.dash_badge_connect),
            color = Color.White,
            fontSize = TextSizes.caption,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}
