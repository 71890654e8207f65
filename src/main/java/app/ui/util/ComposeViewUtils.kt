/*
 * Helpers for the login and agreement screens. setAgreementText builds the fixed agreement
 * sentence as a SpannableString: the two bracketed titles become coloured clickable links through
 * setClickableSpan, and the lead-in text is tied to the checkbox, whose touch area postToParent
 * enlarges. The second showAgreementDialog overload wraps the first, turning its two button
 * callbacks into a single true/false listener. The object also packs two Ints into a Long, reads
 * little-endian unsigned values from byte arrays, formats pipe-separated log lines and checks for
 * the main thread.
 */
package app.ui.util

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import app.ride3.ConnectionAction
import app.ride3.LogStatus
import com.valvivio.novuto.R
import app.dialog.NavigationAction
import okhttp3.Protocol
import auth.login.ClickableLinkSpan
import auth.login.NoBoldSpan
import android.graphics.Rect
import android.view.TouchDelegate
import app.util.MiscUtils
import java.io.IOException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

object ComposeViewUtils {
    const val DEFAULT_VALUE = 0
    const val DEFAULT_INDEX = 0
    const val DEFAULT_MODE = 0

    /** 在协议文本中为 [target] 所在区间设置可点击样式与颜色。 */
    @JvmStatic
    fun setClickableSpan(spannable: SpannableString, target: String, color: Int, onClick: () -> Any?) {
        // Offsets are found in the fixed agreement sentence, not in spannable, so spannable must
        // hold exactly that text. A target that does not occur there is skipped silently.
        val start = "我已阅读并同意《用户服务协议》和《隐私协议》".indexOf(target)
        if (start < 0) {
            return
        }
        // For "《隐私协议》", start is 16 (7 lead-in chars, then 8 for the first title and 1 for 和) and
        // end is 16 + 6 = 22, the end of the sentence.
        val end = target.length + start
        spannable.setSpan(ClickableLinkSpan(onClick, color, 1), start, end, 33)
        spannable.setSpan(ForegroundColorSpan(color), start, end, 33)
    }

    /** 将两个 Int 打包为一个 Long（高 32 位为 [first]）。 */
    @JvmStatic
    fun jvmInlineMethod(first: Int, second: Int): Long {
        // Masking second stops a negative value from sign-extending into the high half. For
        // example, first = 1 and second = -1 give 0x1_FFFFFFFF.
        return (second.toLong() and 0xFFFFFFFFL) or (first.toLong() shl 32)
    }

    /** 设置输入框提示文字的字号、字重与颜色。 */
    @JvmStatic
    fun styleHint(editText: EditText) {
        val hint = editText.hint?.toString().orEmpty()
        // An empty or null hint is left untouched, and its hint colour is not changed either.
        if (hint.isEmpty()) return
        val sizePx = editText.resources.getDimensionPixelSize(R.dimen.text_size_subhead)
        val spannable = SpannableString(hint).apply {
            setSpan(AbsoluteSizeSpan(sizePx), 0, hint.length, 33)
            setSpan(NoBoldSpan(), 0, hint.length, 33)
        }
        editText.hint = spannable
        editText.setHintTextColor(ContextCompat.getColor(editText.context, R.color.text_hint))
    }

    /** 为协议文本设置可点击的协议链接与勾选区域。 */
    @JvmStatic
    fun setAgreementText(textView: TextView, box: CheckBox?) {
        val context = textView.context
        val gold = ContextCompat.getColor(context, R.color.accent_gold)
        val textSecondary = ContextCompat.getColor(context, R.color.text_hint)
        val spannable = SpannableString("我已阅读并同意《用户服务协议》和《隐私协议》")
        if (box != null) {
            // The lead-in 我已阅读并同意 ends at the first 《, index 7, so the box-linked span covers
            // 0..7. If there is no 《, or it sits at index 0, no lead-in span is added.
            val start = "我已阅读并同意《用户服务协议》和《隐私协议》".indexOf('《').takeIf { it >= 0 } ?: 0
            if (start > 0) {
                spannable.setSpan(ClickableLinkSpan(box, textSecondary, 0), 0, start, 33)
            }
            postToParent(box)
        }
        setClickableSpan(spannable, "《用户服务协议》", gold, NavigationAction(context, 3))
        setClickableSpan(spannable, "《隐私协议》", gold, NavigationAction(context, 4))
        textView.text = spannable
        // LinkMovementMethod makes the clickable spans receive taps. A zero highlight colour is
        // transparent, so tapped links show no selection tint.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = 0
        textView.isClickable = true
        textView.linksClickable = true
    }

    /** 校验当前是否在主线程。 */
    @JvmStatic
    fun checkMainThread() {
        MiscUtils.checkState(isMainThread(), "Not in application's main thread")
    }

    /** 将异常包装为失败结果。 */
    @JvmStatic
    fun createFailure(exception: Throwable): Any {
        return ResultFailures.create(exception)
    }

    /** 若 [value] 为失败结果则抛出其异常。 */
    @JvmStatic
    fun throwOnFailure(value: Any?) {
        ResultFailures.throwOnFailure(value)
    }

    /** 以小端序读取无符号 16 位整数。 */
    @JvmStatic
    fun readUShort(offset: Int, bytes: ByteArray): Int {
        val low = readUByte(offset, bytes)
        // Bytes 0x34, 0x12 at offset give 0x1234. offset + 1 must be inside the array.
        return ((bytes[offset + 1].toInt() and 0xff) shl 8) or low
    }

    /** 以小端序读取无符号 32 位整数。 */
    @JvmStatic
    fun readUInt(offset: Int, bytes: ByteArray): Long {
        // Built as a Long so that values with the top bit set stay positive. Four 0xFF bytes give
        // 4294967295 rather than -1. offset + 3 must be inside the array.
        val low = readUByte(offset, bytes).toLong() or
            ((bytes[offset + 1].toInt() and 0xff).toLong() shl 8) or
            ((bytes[offset + 2].toInt() and 0xff).toLong() shl 16)
        return ((bytes[offset + 3].toInt() and 0xff).toLong() shl 24) or low
    }

    /** 读取无符号字节。 */
    @JvmStatic
    fun readUByte(offset: Int, bytes: ByteArray): Int {
        return bytes[offset].toInt() and 0xff
    }

    /** 显示带图标、标题、内容与两个按钮的确认对话框。 */
    @JvmStatic
    fun showAgreementDialog(
        activity: Activity,
        titleRes: Int,
        messageRes: Int,
        negativeRes: Int,
        positiveRes: Int,
        iconRes: Int,
        onNegative: () -> Unit,
        onPositive: () -> Unit,
    ): AlertDialog {
        // Inflated with a null root, so the root's layout params are dropped. The width is set on
        // the window after show() instead.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_message_confirm, null)
        view.findViewById<ImageView>(R.id.dialog_icon).setImageResource(iconRes)
        view.findViewById<TextView>(R.id.dialog_title).setText(titleRes)
        view.findViewById<TextView>(R.id.dialog_message).setText(messageRes)

        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(true)
            .create()

        val confirmBtn = view.findViewById<TextView>(R.id.dialog_confirm_button)
        confirmBtn.setText(positiveRes)
        // Each button closes the dialog before running its callback. Because this goes through
        // dismiss(), no cancel listener fires for a button choice.
        confirmBtn.setOnClickListener { dialog.dismiss(); onPositive() }

        val cancelBtn = view.findViewById<TextView>(R.id.dialog_cancel_button)
        cancelBtn.setText(negativeRes)
        cancelBtn.setOnClickListener { dialog.dismiss(); onNegative() }

        dialog.show()
        // Sizing runs after show() so the default dialog layout does not override it. On a 1080 px
        // wide screen the width is 993 px (1080 × 0.92 = 993.6, truncated). The height wraps the
        // content.
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.45f)
            val metrics = activity.resources.displayMetrics
            setLayout((metrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        return dialog
    }

    /**
     * The same dialog with one callback for both buttons: [onResult] gets true from the positive
     * button and false from the negative one; the dialog closes either way. [onDismiss] runs when
     * it closes without a choice.
     */
    @JvmStatic
    fun showAgreementDialog(
        activity: Activity,
        titleRes: Int,
        messageRes: Int,
        negativeRes: Int,
        positiveRes: Int,
        iconRes: Int,
        onResult: AgreementResultListener,
        onDismiss: (() -> Unit)?,
    ): AlertDialog {
        val dialog = showAgreementDialog(
            activity, titleRes, messageRes, negativeRes, positiveRes, iconRes,
            onNegative = { onResult.onResult(false) },
            onPositive = { onResult.onResult(true) },
        )
        // Cancelling (back press or outside touch, allowed by setCancelable(true)) reaches
        // onDismiss. Button presses use dismiss() and never do.
        if (onDismiss != null) dialog.setOnCancelListener { onDismiss() }
        return dialog
    }

    /** 判断两个值是否相等。 */
    @JvmStatic
    fun isEqual(first: Int, second: Int): Boolean {
        return first == second
    }

    /** 让单独的勾选框（如年龄确认）与协议勾选框一样，四周留出更大的点击区域。 */
    @JvmStatic
    fun styleCheckBox(checkBox: CheckBox) {
        postToParent(checkBox)
    }

    /** 通过父视图 post 一个针对 [checkBox] 的任务。 */
    @JvmStatic
    fun postToParent(checkBox: CheckBox) {
        // Nothing happens if the checkbox has no parent or its parent is not a View.
        val view = checkBox.parent as? View ?: return
        // Posted so the hit rect is read after the parent has laid the checkbox out. Before layout
        // it would be empty.
        view.post {
            val target = checkBox
            val argument = view
            // The margin is 10 dp in pixels. At density 3.0 it is 30 px: left, top and bottom grow
            // by 30 and the right side by 15.
            val i = (target.resources.displayMetrics.density * 10).toInt()
            val rect = Rect()
            target.getHitRect(rect)
            rect.left -= i
            rect.top -= i
            rect.bottom += i
            rect.right += i / 2
            val touchDelegate = TouchDelegate(rect, target)
            // A parent holds one TouchDelegate, so with two checkboxes under the same parent the
            // later post wins.
            argument.touchDelegate = touchDelegate
        }
    }

    /** 拼接一行日志文本；[detail] 为空白时省略。 */
    @JvmStatic
    fun formatLogLine(
        timestamp: Long,
        logLevel: String,
        kind: ConnectionAction,
        status: LogStatus,
        detail: String?,
    ): String {
        // A new formatter is made on each call. Locale.US keeps ASCII digits, and the time is
        // shown in the device's default time zone.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp))
        // A null or blank detail adds nothing. "x" adds " | x", giving date | level | tag | status
        // | x.
        val suffix = detail?.takeUnless { it.isBlank() }?.let { " | $it" } ?: ""
        val statusText = status.value
        val builder = StringBuilder().append(date).append(" | ").append(logLevel).append(" | ").append(kind.tag)
            .append(" | ")
        return builder.append(statusText).append(suffix).toString()
    }

    /** 当前线程是否为主线程。 */
    @JvmStatic
    fun isMainThread(): Boolean {
        // Compares the main looper's thread with the calling thread, so it is true only on the
        // main thread itself.
        return Looper.getMainLooper().thread == Thread.currentThread()
    }
}

/** The agreement dialog's choice: true from its positive button, false from its negative one. */
fun interface AgreementResultListener {
    fun onResult(agreed: Boolean): Boolean
}
