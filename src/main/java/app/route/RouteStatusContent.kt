/*
 * Shows a route status row in one of two forms, chosen by tab. Tab 0 is a red warning line with a
 * close action. Any other tab shows the summary under a fixed title, with a resume action at the
 * end. Both actions end up calling onDismiss.
 */
package app.route

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.theme.TextSizes

@Composable
fun RouteStatusContent(
    tab: Int,
    summary: String,
    onDismiss: () -> Unit
) {
    if (tab == 0) {
        Row(
            modifier = Modifier.padding(12.dp, 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the warning take the width left after the close label, which keeps
            // the label at the end of the row.
            Text(
                "⚠ $summary",
                modifier = Modifier.weight(1f),
                color = Color.Red,
                fontSize = TextSizes.secondary
            )
            // Wrapping onDismiss in a lambda remembered with it as the key keeps the same click
            // handler across recompositions until onDismiss changes.
            val onClose = remember(onDismiss) { { onDismiss() } }
            Text(
                text = "关闭",
                modifier = Modifier
                    .clickable(onClick = onClose)
                    .padding(start = 8.dp),
                color = Color(0xFF2B6CFF),
                fontSize = TextSizes.secondary
            )
        }
    } else {
        Row(
            modifier = Modifier.padding(14.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "已退出路线导航",
                    color = Color.Black,
                    fontSize = TextSizes.primary,
                    fontWeight = FontWeight.Medium
                )
                // The summary is capped at two lines here, while the warning form sets no line
                // limit.
                Text(summary, color = Color(0xFF666666), fontSize = TextSizes.secondary, maxLines = 2)
            }
            Spacer(Modifier.width(8.dp))
            // Unlike tab 0, this passes onDismiss directly, without the remembered wrapper.
            Text(
                text = "继续导航",
                modifier = Modifier
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                color = Color(0xFF0068FF),
                fontSize = TextSizes.secondary,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
