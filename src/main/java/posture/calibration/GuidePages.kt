/*
 * Builds the guide's start screen: a centred column on a light background with a large heading, a
 * numbered list of points, a full-width start button and an optional error line. It also defines
 * two reusable content lambdas: stepIconContent, a pager page that draws StepIconContent for its
 * page index, and startButtonContent, the start button's label. JvmName exposes these top-level
 * declarations to Java as members of a class named GuidePages.
 */
@file:JvmName("GuidePages")

package posture.calibration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ride2.SwitchedSupplier
import app.theme.TextSizes
import com.valvivio.novuto.R

const val revision = 0
@JvmField
val flags = 0

/**
 * A new StepIconContent is made for each page drawn; it holds no state, so this costs only an
 * allocation.
 */
val stepIconContent: @Composable PagerScope.(Int) -> Unit = { page -> StepIconContent()(page) }
val startButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.posture_guide_start), fontSize = TextSizes.primary, fontWeight = FontWeight.Bold)
}

/**
 * A non-null message is shown in red under the button; null shows nothing extra.
 */
@Composable
fun showGuideScreen(message: String?) {
    val fillMax = Modifier
    // The background is applied before the padding, so it covers the full screen, including the
    // 36dp margin.
    val modifier = Modifier.fillMaxSize()
    val bgColor = Color(0xFFF8FAFF)
    val withBackground = modifier.background(bgColor)
    val padded = withBackground.padding(36.dp)
    val centerHorizontal = Alignment.CenterHorizontally
    val arrangement = Arrangement.Center
    // Arrangement.Center centres the whole group vertically when it is shorter than the screen.
    Column(padded, arrangement, centerHorizontal) {
        val text1 = "\u6b63\u786e\u9a91\u884c\n\u59ff\u52bf\u6307\u5357"
        val color1 = Color(0xFF0877FF)
        // The heading is 38sp, larger than the shared TextSizes used elsewhere.
        val fontSize = 38
        val titleWeight = FontWeight.Bold
        Text(text1, color = color1, fontSize = fontSize.sp, fontWeight = titleWeight)
        val spacerDp = 48f
        Spacer(fillMax.height(spacerDp.dp))
        val bodySize = TextSizes.body
        val textItems = "1\u3001\u7565\u5fae\u6276\u76f4\uff0c\u4e0d\u9a7c\u80cc\n\n2\u3001\u5934\u90e8\u81ea\u7136\u4e0a\u62ac\n\n3\u3001\u9aa8\u76c6\u540e\u503e\uff0c\u8170\u90e8\u653e\u677e\n\n4\u3001\u624b\u8098\u5fae\u5f2f\n\n5\u3001\u624b\u8155\u81ea\u7136\u6293\u63e1\n\n6\u3001\u819d\u76d6\u5411\u6b63\u524d\u65b9\n\n7\u3001\u5de6\u53f3\u817f\u5e73\u5747\u65bd\u529b"
        // Line height is 1.4 times the font size, in the same unit
        val lineHeight = bodySize * 1.4f
        Text(textItems, fontSize = bodySize, lineHeight = lineHeight)
        Spacer(fillMax.height(spacerDp.dp))
        val shape = RoundedCornerShape(28.dp)
        val colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0877FF))
        // The button spans the column's width inside the 36dp padding and is a fixed 56dp tall.
        val sizeModifier = fillMax.fillMaxWidth().height(56.dp)
        // A SwitchedSupplier(9) is built and remembered once; it is the start button's click
        // handler and does nothing.
        val supplier = remember { SwitchedSupplier(9) }
        // The handler calls the remembered supplier on each click, so every click reaches the same
        // instance.
        Button({ supplier() }, sizeModifier, shape = shape, colors = colors, content = startButtonContent)
        // A null message adds neither the spacer nor the text, so the layout then ends at the
        // button.
        if (message != null) {
            Spacer(fillMax.height(16.dp))
            val msgColor = Color(0xFFD32F2F)
            Text(message, color = msgColor, fontSize = bodySize)
        }
    }
}
