package app.route

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.theme.TextSizes

/** One of NavigationRowContent's two options: a full-width button filled with [color]. */
@Composable
fun ColoredOptionButton(color: Color, text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = color),
    ) {
        Text(text, color = Color.White, fontSize = TextSizes.secondary)
    }
}

/** The icon of NavigationRowContent's icon button, which runs its onClick (leaving the navigation). */
internal val iconButtonContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "退出导航")
}
