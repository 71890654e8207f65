package app.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shows [content] in a fresh activity and lets the main looper run. */
fun showScreen(content: @Composable () -> Unit): ComponentActivity {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent(content = content)
    settle()
    return activity
}

/** Hands [view] the insets of an open keyboard [height] px tall, as the system does. */
fun showKeyboard(view: View, height: Int) {
    val keyboard = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, height))
        .setVisible(WindowInsetsCompat.Type.ime(), true).build()
    ViewCompat.dispatchApplyWindowInsets(view, keyboard)
}

fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }

/** Clicks the innermost clickable node that shows [text], as a tap would. */
fun click(activity: ComponentActivity, text: String) {
    val target = nodes(activity).last { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null && texts(node).contains(text)
    }
    target.config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

/** Types [value] into the screen's text field. */
fun type(activity: ComponentActivity, value: String) {
    nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(value))
    settle()
}

/** Flips the screen's first switch, as a tap would. */
fun toggle(activity: ComponentActivity) {
    nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    settle()
}

internal fun nodes(activity: ComponentActivity): List<SemanticsNode> {
    val all = mutableListOf<SemanticsNode>()
    fun add(node: SemanticsNode) { all += node; node.children.forEach(::add) }
    windows(activity).flatMap(::roots).forEach { add(it.semanticsOwner.rootSemanticsNode) }
    return all
}

/** The activity's window and those of the dialogs it shows (a Compose Dialog is a window of its own). */
private fun windows(activity: ComponentActivity): List<View> =
    listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

private fun roots(view: View): List<ViewRootForTest> =
    (if (view is ViewRootForTest) listOf(view) else emptyList()) +
        (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

/** The texts the activity's Compose screen shows, in semantics order. */
fun screenTexts(activity: ComponentActivity): List<String> = windows(activity).flatMap(::roots).flatMap { texts(it.semanticsOwner.rootSemanticsNode) }

private fun texts(root: SemanticsNode): List<String> {
    val lines = mutableListOf<String>()
    fun texts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += it.text }
        node.children.forEach(::texts)
    }
    texts(root)
    return lines
}
