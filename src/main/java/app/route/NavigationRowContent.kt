/*
 * Draws one of two navigation row layouts, picked by navState. What leading and trailing hold
 * depends on that choice, and the unchecked casts throw at runtime if the types do not match the
 * branch. onClick drives the icon button in the first layout and the blue text action at the end
 * of the second.
 */
package app.route

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppFonts
import app.theme.TextSizes

// navState 0: icon button with two colored options (leading and trailing are click handlers).
// Otherwise: turn image or text, distance and details (leading is the image, trailing the detail text).
@Suppress("UNCHECKED_CAST")
@Composable
fun NavigationRowContent(
    navState: Int,
    firstText: String,
    onClick: () -> Unit,
    secondText: String,
    leading: Any?,
    trailing: Any?
) {
    if (navState == 0) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onClick, content = iconButtonContent)
            // weight(1f) gives the option column all the width left after the icon button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // leading is paired with firstText in green, and trailing with secondText in red.
                // Each cast throws if its argument is not a () -> Unit.
                ColoredOptionButton(Color(0xFF4CAF50), firstText, leading as () -> Unit)
                ColoredOptionButton(Color(0xFFE53935), secondText, trailing as () -> Unit)
            }
        }
    } else {
        Row(
            modifier = Modifier.padding(14.dp, 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null leading falls back to firstText drawn at 54sp, so the turn slot is filled
            // either way. A non-null value that is not an ImageBitmap throws.
            val turnImage = leading as ImageBitmap?
            if (turnImage != null) {
                // Crop scales the bitmap to fill the 56dp square and cuts off any overflow instead
                // of leaving empty bands.
                Image(
                    bitmap = turnImage,
                    contentDescription = "导航转向",
                    modifier = Modifier.size(56.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(firstText, color = Color.Black, fontSize = 54.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // The middle column takes the remaining width, so the spacer and the end action keep
            // their size.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    secondText,
                    color = Color.Black,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = AppFonts.display
                )
                // trailing must be a non-null String in this layout. maxLines = 3 caps long detail
                // text.
                Text(trailing as String, color = Color.Black, fontSize = TextSizes.primary, maxLines = 3)
            }
            Spacer(Modifier.width(8.dp))
            // This is the only clickable element in the second layout, and it is bound to onClick.
            Text(
                "退出导航",
                color = Color(0xFF0068FF),
                fontSize = TextSizes.secondary,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .clickable(onClick = onClick)
                    .padding(horizontal = 4.dp, vertical = 8.dp)
            )
        }
    }
}
