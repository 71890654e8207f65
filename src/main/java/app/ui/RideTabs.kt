/*
 * Draws two top-bar widgets for the ride screens: a pill-shaped tab switch listing the RideTab
 * entries with the selected one highlighted, and a badge mapping each ConnectionState to a dot
 * colour and a label. TabSelector holds no state of its own. The caller keeps the selected tab and
 * must pass the new one back after onSelect, or the highlight stays where it was.
 */
package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ride3.ConnectionState
import app.theme.TextSizes

/** The ride screens' two pages: the map navigation and the riding data. */
enum class RideTab(val label: String) {
    NAVIGATION("\u5bfc\u822a"),
    DATA("\u6570\u636e"),
}

/** The tab switch of the ride screens' top bar; [onSelect] gets the tab the rider taps. */
@Composable
fun TabSelector(selected: RideTab, onSelect: (RideTab) -> Unit, modifier: Modifier = Modifier) {
    // The 3dp inner padding sits inside the white rounded background, leaving a white rim around
    // the highlighted tab; the outer 18dp corner minus the 3dp padding gives the tabs' 15dp
    // corner, so the two curves stay concentric.
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier.clip(RoundedCornerShape(18.dp)).background(Color.White).padding(3.dp),
    ) {
        // Tabs are shown in enum declaration order, so reordering or adding RideTab entries
        // changes the switch directly.
        RideTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // Clip comes before background and clickable so the fill and the touch ripple follow
            // the 15dp rounded shape; padding comes last so the whole padded pill is the tap
            // target.
            Text(
                text = tab.label,
                color = if (isSelected) Color.White else Color(0xFF1A1A1A),
                fontSize = TextSizes.body,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(15.dp))
                    .background(if (isSelected) Color(0xFF1677FF) else Color.White)
                    .clickable { onSelect(tab) }
                    .padding(horizontal = 16.dp, vertical = 5.dp),
            )
        }
    }
}

/** The device link's state as a coloured dot and a word: green connected, amber connecting, grey not connected. */
@Composable
fun ConnectionIndicator(state: ConnectionState, modifier: Modifier = Modifier) {
    // The when is exhaustive over ConnectionState, so a new state value will not compile here
    // until it gets a colour and text; CONNECTING and RECONNECTING share the amber look.
    val (color, text) = when (state) {
        ConnectionState.CONNECTED -> Color(0xFF2BA471) to "\u5df2\u8fde\u63a5"
        ConnectionState.CONNECTING, ConnectionState.RECONNECTING -> Color(0xFFE6A23C) to "\u8fde\u63a5\u4e2d"
        ConnectionState.DISCONNECTED -> Color(0xFF8A8F96) to "\u672a\u8fde\u63a5"
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        // The dot is clipped to a circle before it is filled, so the 8dp square background is
        // drawn round.
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(text = text, color = Color(0xFF1A1A1A), fontSize = TextSizes.caption)
    }
}
