/*
 * Draws clickable text in a given color with no underline. On click, kind 0 toggles the CheckBox
 * target and any other kind calls the target as a no-argument function.
 */
package auth.login

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox

/**
 * 以指定颜色、无下划线绘制的可点击文字：类型 0 点击时切换勾选框，其他类型点击时执行回调。
 */
class ClickableLinkSpan(
    private val target: Any,
    private val color: Int,
    private val kind: Int,
) : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        when (kind) {
            0 -> {
                ds.color = color
                ds.isUnderlineText = false
            }
            else -> {
                // Only non-zero kinds apply the default link styling first; color and underline
                // are then overridden either way.
                super.updateDrawState(ds)
                ds.color = color
                ds.isUnderlineText = false
            }
        }
    }

    override fun onClick(widget: View) {
        when (kind) {
            0 -> (target as CheckBox).toggle()
            else -> (target as Function0<*>).invoke()
        }
    }
}
