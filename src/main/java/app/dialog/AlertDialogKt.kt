/*
 * Draws a centered alert dialog in Compose. alertDialog opens a platform Dialog window with
 * configurable back-press and outside-tap dismissal, and hands all visible content to dialogBody
 * on a white card with 14dp rounded corners. dialogBody stacks the title, the message and an
 * optional custom slot, then a divider and a row of up to two buttons built with textButton. A
 * button appears only when its label is non-blank, and the button row and its divider appear only
 * when at least one label is. Tapping a button runs only its own callback, so closing the dialog
 * is left to the caller.
 */
package app.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.theme.bodyFontSize
import app.theme.titleFontSize

val textColor = Color(0xFF222222)
val iconColor = Color(0xFF323233)
/**
 * Despite its name, this colors the confirm button's label; the dismiss label uses iconColor.
 */
val dismissColor = Color(0xFF0068FF)
val dividerColor = Color(0xFFE5E5E5)

/**
 * Centered label with a minimum height of 50dp, so a short text still gives a full-size touch
 * target. Because clickable is applied to the Box, the whole box is the click region, not just the
 * text.
 */
@Composable
fun textButton(
    text: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier
) {
    Box(
            modifier = modifier
                .heightIn(min = 50.dp)
                .clickable(role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center
    ) {
        Text(
                text = text,
                color = color,
                fontWeight = FontWeight.Medium,
                fontSize = bodyFontSize
        )
    }
}

/**
 * The Dialog window calls onDismissRequest on back press or outside tap when the two flags allow
 * it. The button callbacks do not trigger onDismissRequest. Every other parameter passes straight
 * through to dialogBody.
 */
@Composable
fun alertDialog(
    title: String,
    message: String,
    onDismissRequest: () -> Unit,
    confirmText: String? = null,
    dismissText: String? = null,
    onConfirm: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true
) {
    Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(
                    dismissOnBackPress = dismissOnBackPress,
                    dismissOnClickOutside = dismissOnClickOutside
            )
    ) {
        dialogBody(
                modifier = Modifier.background(Color.White, RoundedCornerShape(14.dp)),
                title = title,
                message = message,
                confirmText = confirmText,
                dismissText = dismissText,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
                content = content
        )
    }
}

@Composable
fun dialogBody(
    title: String,
    message: String,
    confirmText: String?,
    dismissText: String?,
    onConfirm: (() -> Unit)?,
    onDismiss: (() -> Unit)?,
    content: (@Composable () -> Unit)?,
    modifier: Modifier
) {
    // isNullOrBlank treats null, "" and "   " alike, so a whitespace-only label hides its button.
    // For example, dismissText = " " with confirmText = "OK" yields one full-width OK button and
    // no vertical divider.
    val isDismissTextNotBlank = !dismissText.isNullOrBlank()
    val isConfirmTextNotBlank = !confirmText.isNullOrBlank()
    val isButtonsShowing = isDismissTextNotBlank || isConfirmTextNotBlank

    Column(
            modifier = modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
    ) {
        Text(
                text = title,
                color = textColor,
                fontSize = titleFontSize,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                                top = 26.dp,
                                start = 24.dp,
                                end = 24.dp
                        )
        )

        // The bottom padding depends on the content slot. Without content it is 22dp. With content
        // it is 12dp, and the content Box adds its own 22dp bottom padding, so the block before
        // the divider always ends with a 22dp gap.
        Text(
                text = message,
                color = textColor,
                fontSize = bodyFontSize,
                lineHeight = bodyFontSize * 1.4f,
                textAlign = TextAlign.Center,
                modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                                top = 12.dp,
                                start = 24.dp,
                                end = 24.dp,
                                bottom = if (content == null) 22.dp else 12.dp
                        )
        )

        // The slot is wrapped in the same 24dp side margins as the texts and centered
        // horizontally.
        if (content != null) {
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, end = 24.dp, bottom = 22.dp),
                    contentAlignment = Alignment.Center
            ) {
                content()
            }
        }

        if (isButtonsShowing) {
            // A hairline separating the text from the buttons; it is drawn only together with the
            // button row.
            Box(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(color = dividerColor)
            )

            // Intrinsic height lets the vertical divider between the buttons fill the row
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
            ) {
                // The !! cannot fail here because the flag is false for a null label. A null
                // onDismiss becomes an empty lambda, so the button still shows a click response
                // but does nothing. Both buttons use weight 1f: two buttons split the width
                // evenly, and a lone button fills the row.
                if (isDismissTextNotBlank) {
                    textButton(
                            color = iconColor,
                            onClick = onDismiss ?: {},
                            text = dismissText!!,
                            modifier = Modifier.weight(1f)
                    )
                }

                // The vertical divider sits between the buttons, so it is drawn only when both are
                // present.
                if (isDismissTextNotBlank && isConfirmTextNotBlank) {
                    Box(
                            modifier = Modifier
                                    .width(0.5.dp)
                                    .fillMaxHeight()
                                    .background(
                                            color = dividerColor
                                    )
                    )
                }

                // The confirm button always sits to the right of the dismiss button. Like the
                // dismiss button, a null onConfirm becomes a no-op.
                if (isConfirmTextNotBlank) {
                    textButton(
                            color = dismissColor,
                            onClick = onConfirm ?: {},
                            text = confirmText!!,
                            modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
