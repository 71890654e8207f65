/*
 * Shows the device picker as a dialog: a title, one tappable row for each item in the picker state
 * and, when the state holds an error, its message with a retry action. A back press or a tap
 * outside calls onDismiss, the same callback that a pick runs after onSelect.
 */
package app.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.tracks.TrackItem
import app.tracks.TrackPickerState

/** The picker's items; picking one hands it on and closes the picker. Hidden while not visible. */
@Composable
fun TrackPickerSheet(
    state: TrackPickerState,
    onDismiss: () -> Unit,
    onSelect: (TrackItem) -> Unit,
    onRetry: () -> Unit,
) {
    // Returning before Dialog removes the dialog from the composition whenever visible is false.
    if (!state.visible) return
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = Color.White) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                Text("选择骑行设备", Modifier.padding(horizontal = 20.dp, vertical = 8.dp), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // An empty list leaves only the title, plus the error block if there is one.
                state.items.forEach { item ->
                    Text(item, Modifier.fillMaxWidth().clickable { onSelect(item); onDismiss() }.padding(horizontal = 20.dp, vertical = 12.dp), fontSize = 15.sp)
                }
                // The error shows below any items rather than in their place, and its retry link
                // runs onRetry without closing the dialog.
                state.error?.let { error ->
                    Text(error, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), color = Color(0xFF6B7280), fontSize = 14.sp)
                    // Clickable comes before the padding, so the padded area also responds to
                    // taps.
                    Text("重试", Modifier.clickable(onClick = onRetry).padding(horizontal = 20.dp, vertical = 8.dp), color = Color(0xFF0877FF), fontSize = 15.sp)
                }
            }
        }
    }
}
