/*
 * Draws one bottom-bar item: one colour, picked from the selected state, tints both the icon and
 * the label. The whole bar height is the tap target, and the test tag lets UI tests find the item.
 * The file compiles to a Java class named RideComposables.
 */
@file:JvmName("RideComposables")

package app.bridge3

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tint of the icon and label while the item is selected.
 */
private val TabSelected = Color(0xFF0068FF)
/**
 * Tint of both while the item is not selected.
 */
private val TabUnselected = Color(0xFF8A8F99)

/**
 * One item of the shell's bottom bar (HomeBottomBar; its restart wrapper is RideActionCallback):
 * [selectedIcon] over the label while [selected], [icon] otherwise. A tap runs [onClick].
 */
@Composable
fun RideAction(
    selected: Boolean,
    label: String,
    selectedIcon: Painter,
    icon: Painter,
    testTag: String,
    onClick: () -> Unit,
) {
    // The colour is chosen once, so the icon and the label always match.
    val color = if (selected) TabSelected else TabUnselected
    // fillMaxHeight makes the full bar height clickable, not just the icon and the text.
    Column(
        modifier = Modifier.fillMaxHeight().clickable(onClick = onClick).testTag(testTag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // There is no content description, because the label below names the item; the tint
        // overrides the painter's own colours.
        Icon(if (selected) selectedIcon else icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = color)
        Text(label, color = color, fontSize = 11.sp)
    }
}
