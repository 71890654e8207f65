package app.ride2

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** RouteLambda kind 4's Row: [content] (the two mode chips) laid out in a row. */
@Composable
fun ModeChipRowLayout(modifier: Modifier, verticalAlignment: Alignment.Vertical, content: @Composable () -> Unit) {
    Row(modifier, verticalAlignment = verticalAlignment) {
        content()
    }
}
