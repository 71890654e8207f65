package app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/** A button label: [text] in [color], [fontWeight] and [fontSize]; a null [modifier] is the plain one. */
@Composable
fun AppText(text: String, color: Color, modifier: Modifier?, fontWeight: FontWeight?, fontSize: TextUnit) {
    Text(text, modifier ?: Modifier, color = color, fontSize = fontSize, fontWeight = fontWeight)
}
