/*
 * Defers a layout call: with kind 0, invoking it runs CoordConverter.Container; with any other
 * kind, it runs ComposeLayoutUtils.wrap. Both get the stored modifier and content.
 */
package app.state

import androidx.compose.runtime.Composable
import app.layout.CoordConverter
import app.ui.util.ComposeLayoutUtils

/** Composable 包装器：按 [kind] 以 [modifier] 与 [content] 调用两种布局之一。 */
class ComposeLambdaWrapper(
    val modifier: y0.l_2,
    val content: @Composable () -> Unit,
    val kind: Int
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> CoordConverter.Container(modifier, content)
            else -> ComposeLayoutUtils.wrap(modifier, content)
        }
    }
}
