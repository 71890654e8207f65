package app.route

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.theme.TextSizes

@Composable
fun RowScope.StartRidingButton(
    thisStepOffset: Boolean
) {
    // While thisStepOffset is true, a 16dp spinner takes the place of the start-riding label. Both
    // are drawn in white.
    if (thisStepOffset) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("开始骑行", color = Color.White, fontSize = TextSizes.secondary)
    }
}
