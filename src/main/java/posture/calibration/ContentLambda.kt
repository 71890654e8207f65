/*
 * Renders a connect prompt in one of several forms chosen by switchIndex. Index 0 draws the bare
 * column with an icon, a title, a body and two buttons; 1 and 2 wrap that column in a white
 * rounded card; any other value hands off to ConnectPanel. Every path ends by building a fresh
 * ContentLambda with index 0, so the column is written once and reused, though index 2 reaches it
 * through index 3 and ConnectPanel. firstAction and secondAction pass unchanged down this chain to
 * the dismiss and confirm buttons.
 */
package posture.calibration

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.theme.TextSizes

class ContentLambda(
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val switchIndex: Int,
) {
    /**
     * The operator lets callers write ContentLambda(...)() inside any composable; which branch is
     * drawn depends only on switchIndex.
     */
    @Composable
    operator fun invoke() {
        // Any value other than 0, 1 or 2, negatives included, falls into else.
        when (switchIndex) {
            0 -> {
                // fillMax is the empty Modifier, not a fill modifier, so each chain built from it
                // carries only what is added to it.
                val fillMax = Modifier
                // Positional padding is start 18, top 24, end 18, bottom 20 dp.
                val padded = fillMax.padding(
                    18.dp,
                    24.dp,
                    18.dp,
                    20.dp
                )
                val centerHorizontal = Alignment.CenterHorizontally
                val columnArrangement = Arrangement.Top
                Column(padded, columnArrangement, centerHorizontal) {
                    val boxDp = 64f
                    // The 28dp icon is centred in this 64dp circle, leaving (64 - 28) / 2 = 18dp
                    // on every side.
                    val boxModifier = fillMax.size(boxDp.dp)
                    val circleShape = CircleShape
                    val boxed = boxModifier.background(
                        GuideComponents.iconBackgroundColor,
                        circleShape
                    )
                    val centerBoxAlignment = Alignment.Center
                    Box(boxed, centerBoxAlignment) {
                        val stepIcon = painterResource(2131165385)
                        val iconSize = 28f
                        val iconModifier = fillMax.size(iconSize.dp)
                        // A null contentDescription makes accessibility services treat the icon as
                        // decorative.
                        Image(stepIcon, null, iconModifier)
                    }
                    val titleText = stringResource(2131689598)
                    val titleSize = TextSizes.title
                    val titleWeight = FontWeight.Bold
                    // The title fills the width, so TextAlign.Center centres its lines across the
                    // whole column, not just within the text's own width.
                    val fillWidth = fillMax.fillMaxWidth()
                    val topSpacer = fillWidth.padding(top = 10.dp)
                    val titleStyle = TextAlign.Center
                    Text(
                        titleText,
                        topSpacer,
                        color = GuideComponents.titleColor,
                        fontSize = titleSize,
                        fontWeight = titleWeight,
                        textAlign = titleStyle,
                    )
                    val bodyResId = 2131689597
                    val bodyText = stringResource(bodyResId)
                    val bodySize = TextSizes.body
                    val bodyTopPadding = 10f
                    // The body has 4dp side insets and 10dp above but no bottom padding; the
                    // footer's 20dp top padding supplies the gap below it.
                    val bodyPadModifier = fillMax.padding(
                        start = 4.dp,
                        top = bodyTopPadding.dp,
                        end = 4.dp,
                    )
                    val bodyStyle = TextAlign.Start
                    Text(
                        bodyText,
                        bodyPadModifier,
                        color = GuideComponents.bodyColor,
                        fontSize = bodySize,
                        textAlign = bodyStyle,
                    )
                    val footerTopPadding = 20f
                    val footerFullWidth = fillMax.fillMaxWidth()
                    val footerModifier = footerFullWidth.padding(top = footerTopPadding.dp)
                    val buttonAlignment = Alignment.CenterVertically
                    // The buttons sit in this row below the body, centred vertically against each
                    // other.
                    Row(footerModifier, Arrangement.Start, buttonAlignment) {
                        val dismissLabel = stringResource(2131689595)
                        // Both buttons weigh 1f and the spacer is a fixed 16dp, so they split what
                        // is left equally: in a 300dp row each gets (300 - 16) / 2 = 142dp.
                        val dismissModifier = fillMax.weight(1f)
                        val dismissBg = GuideComponents.secondaryButtonColor
                        val accentColor = GuideComponents.accentColor
                        // firstAction drives the dismiss button.
                        GuideComponents.drawActionButton(dismissLabel, dismissBg, accentColor, firstAction, dismissModifier)
                        val buttonSpacer = 16f
                        Spacer(fillMax.width(buttonSpacer.dp))
                        val confirmLabel = stringResource(2131689596)
                        val whiteColor = Color.White
                        val confirmModifier = fillMax.weight(1f)
                        // Confirm reverses the dismiss button's pairing: accent colour as
                        // background with white text, where dismiss shows accent text on the
                        // secondary colour.
                        GuideComponents.drawActionButton(confirmLabel, accentColor, whiteColor, secondAction, confirmModifier)
                    }
                }
            }
            // Cases 1 and 2 wrap their content in the same card (radius 20, white, shadow 8).
            // They differ only in outer padding and width fraction: 12 and 0.92 here, 28 and 1 in
            // case 2.
            1 -> {
                val dialogPadding = 12f
                // Width is taken before padding, so the padding eats into the card: with 400dp
                // available the box is 368dp and the white card 368 - 24 = 344dp.
                val modifier = Modifier.fillMaxWidth(0.92f).padding(horizontal = dialogPadding.dp)
                val shape = RoundedCornerShape(20.dp)
                val cardColor = Color.White
                Surface(modifier, shape, cardColor, shadowElevation = 8.dp) {
                    // Card 1 holds the column directly.
                    ContentLambda(firstAction, secondAction, 0)()
                }
            }
            2 -> {
                val dialogPadding = 28f
                // With 400dp available the card here is 400 - 56 = 344dp, matching case 1 at that
                // width; on narrower widths this card ends up slightly narrower.
                val modifier = Modifier.fillMaxWidth(1f).padding(horizontal = dialogPadding.dp)
                val shape = RoundedCornerShape(20.dp)
                val cardColor = Color.White
                Surface(modifier, shape, cardColor, shadowElevation = 8.dp) {
                    // Index 3 falls into else, so this card's column is drawn through
                    // ConnectPanel, inside a Box with no modifier.
                    ContentLambda(firstAction, secondAction, 3)()
                }
            }
            else -> {
                // Passing null makes ConnectPanel use the bare Modifier.
                ConnectPanel.show(firstAction, secondAction, null)
            }
        }
    }
}

/**
 * The connect prompt as a panel of its own, for a card that is not a dialog: the prompt's column
 * (icon, title, body, dismiss and confirm) inside [modifier], or inside no modifier when it is null.
 */
object ConnectPanel {
    @Composable
    fun show(firstAction: () -> Unit, secondAction: () -> Unit, modifier: Modifier?) {
        // The inner call always uses index 0, so this never routes back into else.
        Box(modifier ?: Modifier) {
            ContentLambda(firstAction, secondAction, 0)()
        }
    }
}
