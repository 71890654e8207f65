/*
 * Reusable composable lambdas for the content slot of buttons and one lazy-list header. Each
 * renders a single fixed label through Text or AppText. None holds state or takes parameters, so
 * callers pass them directly as a button's content or an item's body. Font sizes and colours come
 * from the app theme constants.
 */
package app.ride

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import app.theme.ButtonTextSize
import app.theme.ConfirmTextSize
import app.theme.AccentColor
import app.ui.AppText

// Text button content: cancel
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("取消", color = Color.White, fontSize = ButtonTextSize)
}

// Outlined button content: label from a string resource
internal val outlinedResourceLabelContent: @Composable RowScope.() -> Unit = {
    AppText(stringResource(2131689757), AccentColor, null, FontWeight.Medium, ButtonTextSize)
}

// Filled button content: label from a string resource
internal val filledResourceLabelContent: @Composable RowScope.() -> Unit = {
    AppText(stringResource(2131689758), Color.White, null, FontWeight.Medium, ButtonTextSize)
}

/**
 * Uses ConfirmTextSize instead of ButtonTextSize, and takes its colour from the enclosing button's
 * content colour.
 */
internal val gotItButtonContent: @Composable RowScope.() -> Unit = {
    Text("知道了", fontSize = ConfirmTextSize)
}

internal val backTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Back")
}

/**
 * This is the label only; the stop and disconnect action comes from the onClick the caller
 * supplies.
 */
internal val stopAndDisconnectContent: @Composable RowScope.() -> Unit = {
    Text("Stop and disconnect")
}

internal val connectButtonContent: @Composable RowScope.() -> Unit = {
    Text("Connect")
}

// Header item of the log list
internal val logsHeaderContent: @Composable LazyItemScope.() -> Unit = {
    Text("Logs", style = MaterialTheme.typography.titleMedium)
}
