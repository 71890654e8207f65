package app.ui.util

import actions.DragUpdateAction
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
import androidx.compose.ui.node.LayoutNode
import androidx.core.content.ContextCompat
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import clicks.ClickCounter
import continuations.ContinuationBase
import coroutines.CancelledScopeException
import coroutines.CompletedWithError
import coroutines.CoroutineBuilders
import coroutines.DispatchFailure
import draw.DrawRestart
import errors.UnexpectedStateException
import focus.FocusDirections
import focus.FocusNode
import focus.FocusNodeComparator
import focus.FocusSearchStep
import focus.FocusStateKind
import geometry.CornerRadii
import geometry.Offsets
import geometry.RoundedRect
import gestures.DragGestures
import gestures.DragProcessor
import graphics.VectorImage
import layout.CacheStore
import logging.LogKind
import app.ride3.LogStatus
import app.ble.rules.Modifier
import modifier.Node
import app.dialog.NavigationAction
import navigation.NavigatorName
import navigation.NavigatorNames
import nodes.DelegatingNodeBase
import nodes.FocusableNode
import nodes.NodeChains
import nodes.TailNode
import okhttp3.Protocol
import platform.Dispatcher
import platform.FocusListenerRestart
import pointer.PointerChange
import pointer.PointerCheck
import pointer.PointerEventPass
import pointer.PointerInputChanges
import pointer.PointerPipeline
import scooter.link.BleIdle
import scooter.link.BleMessage
import protocol.HeartbeatMessage
import scooter.link.PendingOrders
import scooter.link.PositionMeasurement
import protocol.PostureKind
import protocol.PostureMessage
import protocol.PresenceMessage
import scooter.link.RawData
import protocol.ReasonKind
import scooter.link.ReasonWrapper
import scooter.link.RideData
import scooter.link.RideFrame
import protocol.RideFrameValue
import results.ResultFailure
import runtime.ComposerContext
import runtime.ComposerEmpty
import savedstate.ViewTagState
import scopes.CoroutineScopeLike
import selection.SelectionModes
import semantics.LayoutModifierCoordinates
import semantics.LogFormatter
import auth.login.ClickableLinkSpan
import auth.login.NoBoldSpan
import sqlite.SqlStatement
import startup.CoroutineStarter
import app.tasks.DispatchTask
import textdrag.DragMoveAction
import textdrag.TextDragListener
import textfield.FocusListener
import textfield.TextInputOwner
import ui.CompositionLocals
import ui.ViewConfig
import app.util.MiscUtils
import vectors.NodeVector
import widgets.Boxes
import java.io.IOException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

const val DEFAULT_VALUE = 0
const val DEFAULT_INDEX = 0
var primaryVector: VectorImage? = null
var secondaryVector: VectorImage? = null
const val DEFAULT_MODE = 0

/** 判断四个圆角的横纵半径是否相同且彼此相等。 */
fun hasUniformCornerRadii(rect: RoundedRect): Boolean {
    val topLeft = rect.topLeftRadius
    // All eight radii are compared with topLeft's x using exact float equality.
    if (CornerRadii.x(topLeft) == CornerRadii.y(topLeft)) {
        val topRight = rect.topRightRadius
        if (CornerRadii.x(topLeft) == CornerRadii.x(topRight) && CornerRadii.x(topLeft) == CornerRadii.y(topRight)) {
            val bottomRight = rect.bottomRightRadius
            if (CornerRadii.x(topLeft) == CornerRadii.x(bottomRight) && CornerRadii.x(topLeft) == CornerRadii.y(bottomRight)) {
                val bottomLeft = rect.bottomLeftRadius
                if (CornerRadii.x(topLeft) == CornerRadii.x(bottomLeft) && CornerRadii.x(topLeft) == CornerRadii.y(bottomLeft)) {
                    return true
                }
            }
        }
    }
    return false
}

/** 在协议文本中为 [target] 所在区间设置可点击样式与颜色。 */
fun setClickableSpan(spannable: SpannableString, target: String, color: Int, onClick: () -> Any?) {
    // Offsets are found in this fixed text, not in spannable, so spannable must hold the same
    // text. For "《隐私协议》" this gives start 16 and end 22. A target that is not found adds no span.
    val start = "我已阅读并同意《用户服务协议》和《隐私协议》".indexOf(target)
    if (start < 0) {
        return
    }
    val end = target.length + start
    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is not covered.
    spannable.setSpan(ClickableLinkSpan(onClick, color, 1), start, end, 33)
    spannable.setSpan(ForegroundColorSpan(color), start, end, 33)
}

/** 根据 `factory` 参数获取 ViewModel。 */
fun createViewModel(
    viewModelClass: Class<out ViewModel>,
    owner: ViewModelStoreOwner,
    factory: ViewModelProvider.Factory?,
    extras: CreationExtras,
    composer: ComposerContext,
): ViewModel {
    // This group must be closed by the endGroup below on every path.
    composer.startReplaceGroup(-1566358618)

    val vmClass = viewModelClass.kotlin
    val provider = when {
        // An explicit factory wins and is given extras. Otherwise the owner's default factory is
        // used. The last fallback ignores extras and passes Empty.
        factory != null -> ViewModelProvider(owner.viewModelStore, factory, extras)
        owner is HasDefaultViewModelProviderFactory -> ViewModelProvider(
            owner.viewModelStore,
            owner.defaultViewModelProviderFactory,
            extras,
        )

        else -> ViewModelProvider(owner.viewModelStore, viewmodel.DefaultFactories.instance, CreationExtras.Empty)
    }
    val viewModel = provider[vmClass]

    composer.endGroup(false)
    return viewModel
}

/** 以 [content] 绘制 [modifier] 所在区域的可组合函数。 */
fun drawWithContent(
    modifier: Modifier,
    content: (Any?) -> Unit,
    composer: ComposerContext,
    changed: Int,
) {
    composer.startRestartGroup(-932836462)
    // The low bits 0xe of changed describe modifier. When the caller left them 0, the slot value
    // is compared, and 4 is recorded for changed or 2 for unchanged.
    val dirty = if (changed and 0xe == 0) {
        (if (composer.changed(modifier)) 4 else 2) or changed
    } else {
        changed
    }
    // Bits 0x70 describe content the same way, using 32 for changed and 16 for unchanged. The mask
    // 0x5b equals 18 only when both arguments are known unchanged and bit 0 is clear. Only then
    // may the body be skipped.
    val flags = if (changed and 0x70 == 0) dirty or (if (composer.changedInstance(content)) 32 else 16) else dirty
    if (flags and 0x5b == 18 && composer.isSkipping()) {
        composer.skipToGroupEnd()
    } else {
        Boxes.Box(composer, androidx.compose.ui.draw.a_2.a(modifier, content))
    }
    // The restart lambda is given the caller's original changed value, not the computed flags.
    composer.endRestartGroup()?.updateScope = DrawRestart(modifier, content, changed, 0)
}

/** 将两个 Int 打包为一个 Long（高 32 位为 [first]）。 */
fun jvmInlineMethod(first: Int, second: Int): Long {
    // The mask stops a negative second from sign-extending into the high half. For example,
    // first=1 and second=-1 give 0x00000001FFFFFFFF.
    return (second.toLong() and 0xFFFFFFFFL) or (first.toLong() shl 32)
}

/** 在组合中记住焦点监听器，依赖变化时重新创建。 */
fun rememberFocusListener(
    store: DragProcessor,
    owner: TextInputOwner,
    dispatcher: Dispatcher,
    composer: ComposerContext,
    changed: Int,
) {
    composer.startRestartGroup(1113453182)
    val view = composer.consume(CompositionLocals.LocalView) as View
    composer.startReplaceGroup(1618982084)
    // The non-short-circuit or runs all three changed() calls every time, in the same order. owner
    // is not a key, so a new owner alone does not rebuild the listener.
    val invalid = composer.changed(dispatcher) or composer.changed(store) or composer.changed(view)
    val rememberedValue = composer.rememberedValue()
    if (invalid || rememberedValue == ComposerEmpty.Empty) {
        val value = FocusListener(store, dispatcher, owner, view)
        composer.updateRememberedValue(value)
    }
    composer.endGroup(false)
    composer.endRestartGroup()?.updateScope = FocusListenerRestart(store, owner, dispatcher, changed)
}

/** 查找 [layoutNode] 的语义节点并构建其坐标信息。 */
fun findModifierCoordinates(layoutNode: LayoutNode, nested: Boolean): LayoutModifierCoordinates {
    // The predicate accepts the first node found. The !! operators throw if no node exists or
    // collapsedSemantics is null.
    val found = findSemanticsNode(layoutNode) { true }
    val node = (found!! as Node).node
    val config = layoutNode.collapsedSemantics!!
    return LayoutModifierCoordinates(node, nested, layoutNode, config)
}

/** 等待直到某次指针事件中的所有指针都满足释放条件，并返回该事件。 */
suspend fun processPointerEvents(pipeline: PointerPipeline): PointerInputChanges {
    var event = pipeline.awaitPointerEvent(PointerEventPass.Main)
    while (true) {
        val changes = event.changes
        var allReleased = true
        // An event with no changes counts as all released and is returned at once.
        for (i in 0 until changes.size) {
            if (!PointerCheck.isReleased(changes[i] as PointerChange)) {
                allReleased = false
                break
            }
        }
        if (allReleased) {
            return event
        }
        event = pipeline.awaitPointerEvent(PointerEventPass.Main)
    }
}

/** 根据连续点击次数选择拖拽模式并处理拖拽。 */
suspend fun handleDragEvents(
    pipeline: PointerPipeline,
    processor: DragProcessor,
    counter: ClickCounter,
    event: PointerInputChanges,
) {
    val previous = counter.lastChange as PointerChange?
    val first = event.changes[0] as PointerChange
    // A press within the double-tap timeout and under 100 px from the previous press extends the
    // click count. Otherwise the count restarts at 1.
    if (previous != null &&
        first.uptime - previous.uptime < (counter.config as ViewConfig).doubleTapTimeout() &&
        Offsets.distance(Offsets.minus(first.position, previous.position)) < 100.0
    ) {
        counter.count++
    } else {
        counter.count = 1
    }
    // The record is updated before dragging, so the next press compares against this one.
    counter.lastChange = first
    val down = event.changes[0] as PointerChange
    val mode = when (counter.count) {
        1 -> SelectionModes.singleClick
        2 -> SelectionModes.doubleClick
        else -> SelectionModes.tripleClick
    }
    // A rejected start returns without calling finishDrag.
    if (!processor.startDrag(down.position, mode)) {
        return
    }
    val finished = DragGestures.drag(pipeline, down.id, DragUpdateAction(24, processor, mode)) as Boolean
    // Remaining changes are consumed only when the drag ends normally.
    if (finished) {
        val changes = pipeline.owner.currentEvent.changes
        for (i in 0 until changes.size) {
            val change = changes[i] as PointerChange
            if (PointerCheck.shouldConsume(change)) {
                change.consume()
            }
        }
    }
    processor.finishDrag()
}

/** 越过触摸阈值后跟踪拖拽，并通知 [listener] 开始、结束或取消。 */
suspend fun trackTextDrag(
    pipeline: PointerPipeline,
    listener: TextDragListener,
    event: PointerInputChanges,
) {
    try {
        val down = event.changes.first() as PointerChange
        // A null slop result ends tracking before onStart, so no callback runs.
        val dragStart = DragGestures.awaitSlop(down.id, pipeline) as PointerChange? ?: return
        val position = dragStart.position
        // Tracking continues only when the slop point lies within touchSlop of the down position.
        if (!(Offsets.distance(Offsets.minus(down.position, position)) < pipeline.viewConfiguration().touchSlop())) {
            return
        }
        listener.onStart(position)
        val finished = DragGestures.drag(pipeline, dragStart.id, DragMoveAction(listener, 1)) as Boolean
        if (finished) {
            val changes = pipeline.owner.currentEvent.changes
            for (i in 0 until changes.size) {
                val change = changes[i] as PointerChange
                if (PointerCheck.shouldConsume(change)) {
                    change.consume()
                }
            }
            listener.onStop()
        } else {
            listener.onCancel()
        }
    } catch (e: CancellationException) {
        // Cancellation notifies the listener, even before onStart, and is rethrown so the
        // coroutine still ends cancelled.
        listener.onCancel()
        throw e
    }
}

/** 设置输入框提示文字的字号、字重与颜色。 */
fun styleHint(editText: EditText) {
    val hint = editText.hint?.toString().orEmpty()
    // A null or empty hint is left untouched.
    if (hint.isEmpty()) return
    val sizePx = editText.resources.getDimensionPixelSize(R.dimen.text_size_subhead)
    val spannable = SpannableString(hint).apply {
        setSpan(AbsoluteSizeSpan(sizePx), 0, hint.length, 33)
        setSpan(NoBoldSpan(), 0, hint.length, 33)
    }
    editText.hint = spannable
    editText.setHintTextColor(ContextCompat.getColor(editText.context, R.color.text_hint))
}

/** 按焦点状态在 [node] 及其子节点中搜索（方向 2）。 */
fun searchFocusForward(
    node: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    return when (node.focusState.ordinal) {
        0, 2 -> searchChildrenFocus(node, f)
        1 -> {
            val targetChild =
                SharedUtils.focusedChild(node) ?: throw IllegalStateException("ActiveParent must have a focusedChild")
            when (targetChild.focusState.ordinal) {
                0, 2 -> searchFocusAround(node, targetChild, 2, f)
                1 -> {
                    // Forward search tries the focused child's subtree, then its siblings, and the
                    // child itself last. Backward search checks a node before its children.
                    if (searchFocusForward(targetChild, f)) {
                        return true
                    }
                    if (searchFocusAround(node, targetChild, 2, f)) {
                        return true
                    }
                    // The child itself is offered only when its canFocus is set.
                    targetChild.focusProperties.canFocus && f(targetChild)
                }

                3 -> throw IllegalStateException("ActiveParent must have a focusedChild")
                else -> throw UnexpectedStateException(0)
            }
        }

        3 -> {
            if (searchChildrenFocus(node, f)) {
                return true
            }
            node.focusProperties.canFocus && f(node)
        }

        else -> throw UnexpectedStateException(0)
    }
}

/** 为协议文本设置可点击的协议链接与勾选区域。 */
fun setAgreementText(textView: TextView, box: CheckBox?) {
    val context = textView.context
    val gold = ContextCompat.getColor(context, R.color.accent_gold)
    val textSecondary = ContextCompat.getColor(context, R.color.text_hint)
    val spannable = SpannableString("我已阅读并同意《用户服务协议》和《隐私协议》")
    if (box != null) {
        // '《' sits at index 7, so the checkbox span covers 0..7, the text before the first link.
        // If the bracket is missing, no prefix span is set.
        val start = "我已阅读并同意《用户服务协议》和《隐私协议》".indexOf('《').takeIf { it >= 0 } ?: 0
        if (start > 0) {
            spannable.setSpan(ClickableLinkSpan(box, textSecondary, 0), 0, start, 33)
        }
        postToParent(box)
    }
    setClickableSpan(spannable, "《用户服务协议》", gold, NavigationAction(context, 3))
    setClickableSpan(spannable, "《隐私协议》", gold, NavigationAction(context, 4))
    textView.text = spannable
    // LinkMovementMethod is what routes taps to the clickable spans. highlightColor 0 removes the
    // pressed highlight.
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.highlightColor = 0
    textView.isClickable = true
    textView.linksClickable = true
}

/** 按类型将参数依次绑定到语句（索引从 1 开始）。 */
fun bindArgs(statement: SqlStatement, args: Array<out Any?>?) {
    // A null array binds nothing. SQL parameters are 1-based.
    if (args == null) {
        return
    }
    for ((index, arg) in args.withIndex()) {
        val bindIndex = index + 1
        when (arg) {
            null -> statement.bindNull(bindIndex)
            is ByteArray -> statement.bindBlob(bindIndex, arg)
            is Float -> statement.bindDouble(bindIndex, arg.toDouble())
            is Double -> statement.bindDouble(bindIndex, arg)
            is Long -> statement.bindLong(bindIndex, arg)
            is Int -> statement.bindLong(bindIndex, arg.toLong())
            is Short -> statement.bindLong(bindIndex, arg.toLong())
            is Byte -> statement.bindLong(bindIndex, arg.toLong())
            is String -> statement.bindString(bindIndex, arg)
            is Boolean -> statement.bindLong(bindIndex, if (arg) 1L else 0L)
            else -> throw IllegalArgumentException("Cannot bind $arg at index $bindIndex Supported types: Null, ByteArray, Float, Double, Long, Int, Short, Byte, String")
        }
    }
}

/** 校验当前是否在主线程。 */
fun checkMainThread() {
    MiscUtils.checkState(isMainThread(), "Not in application's main thread")
}

/** 将异常包装为失败结果。 */
fun createFailure(exception: Throwable): Any {
    return ResultFailure(exception)
}

/** 在当前线程直接启动 [block] 并返回其结果或挂起标记。 */
fun runCoroutineBlock(
    coroutineScope: CoroutineScopeLike,
    isDirect: Boolean,
    receiver: Any?,
    block: (Any?, Any?) -> Any?,
): Any? {
    var state: Any?
    try {
        state = if (block !is ContinuationBase) {
            CoroutineStarter.startWrapped(coroutineScope, block, receiver)
        } else {
            block.invoke(receiver, coroutineScope)
        }
    } catch (e: DispatchFailure) {
        val cause = e.failure
        coroutineScope.finishWithState(CompletedWithError(false, cause))
        throw cause
    } catch (th: Throwable) {
        state = CompletedWithError(false, th)
    }
    if (state === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    // A result that must still wait for children is reported as suspended, and completion is
    // finished later.
    val state2 = coroutineScope.makeCompletingOnce(state)
    if (state2 === CoroutineBuilders.COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    coroutineScope.afterCompletion()
    if (state2 is CompletedWithError) {
        // When this scope was cancelled by itself and the call is not direct, the block's own
        // result is returned, or its own error rethrown, instead of the cancellation.
        if (!isDirect) {
            val finishCause = state2.cause
            if (finishCause is CancelledScopeException && finishCause.scope === coroutineScope) {
                if (state is CompletedWithError) {
                    throw state.cause
                }
                return state
            }
        }
        throw state2.cause
    }
    return CoroutineBuilders.unboxState(state2)
}

/** 若 [value] 为失败结果则抛出其异常。 */
fun throwOnFailure(value: Any?) {
    if (value is ResultFailure) {
        throw value.exception
    }
}

/** 以小端序读取无符号 16 位整数。 */
fun readUShort(offset: Int, bytes: ByteArray): Int {
    val low = readUByte(offset, bytes)
    // Each byte is masked with 0xff so that 0xFF reads as 255, not -1. For example, bytes 34 12
    // give 0x1234, which is 4660.
    return ((bytes[offset + 1].toInt() and 0xff) shl 8) or low
}

/** 以小端序读取无符号 32 位整数。 */
fun readUInt(offset: Int, bytes: ByteArray): Long {
    val low = readUByte(offset, bytes).toLong() or
        ((bytes[offset + 1].toInt() and 0xff).toLong() shl 8) or
        ((bytes[offset + 2].toInt() and 0xff).toLong() shl 16)
    // The result is a Long, so 0xFFFFFFFF stays 4294967295. offset+3 must be inside the array.
    return ((bytes[offset + 3].toInt() and 0xff).toLong() shl 24) or low
}

/** 读取无符号字节。 */
fun readUByte(offset: Int, bytes: ByteArray): Int {
    return bytes[offset].toInt() and 0xff
}

/** 在 [parent] 的子节点中按升序查找（方向 1）。 */
fun searchChildrenAll(
    parent: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    return collectFocusableChildren(parent).any { child: FocusNode -> SharedUtils.isFocusable(child) && searchFocusBackward(child, f) }
}

/** 在 [parent] 的子节点中按降序查找（方向 2）。 */
fun searchChildrenFocus(
    parent: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    val children = collectFocusableChildren(parent)
    for (i in children.indices.reversed()) {
        val child = children[i]
        if (SharedUtils.isFocusable(child) && searchFocusForward(child, f)) {
            return true
        }
    }
    return false
}

/** 在 [current] 之后（方向 1）或之前（方向 2）的兄弟节点中进行一维焦点搜索。 */
fun searchOneDimension(
    parent: FocusNode,
    current: FocusNode,
    direction: Int,
    f: (FocusNode) -> Boolean,
): Boolean {
    check(parent.focusState == FocusStateKind.ActiveParent) { "This function should only be used within a parent that has focus." }
    val children = collectFocusableChildren(parent)
    if (FocusDirections.matches(direction, 1)) {
        var found = false
        for (child in children) {
            // found is set after the check, so current itself is skipped. If current is not among
            // the children, nothing is searched.
            if (found && SharedUtils.isFocusable(child) && searchFocusBackward(child, f)) return true
            if (child == current) found = true
        }
    } else {
        check(FocusDirections.matches(direction, 2)) { "This function should only be used for 1-D focus search" }
        var found = false
        for (i in children.indices.reversed()) {
            val child = children[i]
            if (found && SharedUtils.isFocusable(child) && searchFocusForward(child, f)) return true
            if (child == current) found = true
        }
    }
    // For direction 2 the parent itself is the fallback, but only when it has a focusable
    // ancestor. A parent with none returns false.
    if (!FocusDirections.matches(direction, 1) && parent.focusProperties.canFocus) {
        val ancestor = findFocusableAncestor(parent)
        if (ancestor == null) {
            return false
        }
        return f(parent)
    }
    return false
}

/** 收集 [parent] 下最近一层的可聚焦节点，并按聚焦顺序排序。 */
private fun collectFocusableChildren(parent: FocusNode): List<FocusNode> {
    val self: Node = parent.node
    if (!self.isAttached) {
        throw IllegalStateException("visitChildren called on an unattached node")
    }
    val children = ArrayList<FocusNode>(16)
    val branches = NodeVector(arrayOfNulls<Node>(16))
    val firstChild: Node? = self.child
    if (firstChild == null) {
        NodeChains.addChildren(branches, self)
    } else {
        branches.add(firstChild)
    }
    while (branches.isNotEmpty()) {
        var node: Node? = branches.removeAt(branches.size - 1) as Node
        // Subtrees whose aggregate set lacks bit 0x400 hold no match. The search steps to their
        // children instead of walking the chain.
        if (node!!.aggregateChildKindSet and 0x400 == 0) {
            NodeChains.addChildren(branches, node)
            continue
        }
        while (node != null) {
            // The first chain node with bit 0x400 is collected and the walk stops there, so only
            // the nearest level is returned.
            if (node.kindSet and 0x400 != 0) {
                var current: Node? = node
                var stack: NodeVector? = null
                while (current != null) {
                    if (current is FocusNode) {
                        children.add(current)
                    } else if (current.kindSet and 0x400 != 0 && current is DelegatingNodeBase) {
                        var delegate: Node? = current.delegate
                        var count = 0
                        while (delegate != null) {
                            if (delegate.kindSet and 0x400 != 0) {
                                count++
                                if (count == 1) {
                                    current = delegate
                                } else {
                                    if (stack == null) {
                                        stack = NodeVector(arrayOfNulls<Node>(16))
                                    }
                                    if (current != null) {
                                        stack.add(current)
                                        current = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        if (count == 1) {
                            continue
                        }
                    }
                    current = NodeChains.pop(stack)
                }
                break
            }
            node = node.child
        }
    }
    // Children are collected depth-first, so the comparator alone defines the returned focus
    // order.
    children.sortWith(FocusNodeComparator.INSTANCE)
    return children
}

/** 沿祖先链查找最近的可聚焦节点。 */
private fun findFocusableAncestor(focusNode: FocusNode): FocusNode? {
    val self: Node = focusNode.node
    if (!self.isAttached) {
        throw IllegalStateException("visitAncestors called on an unattached node")
    }
    var node: Node? = self.parent
    var layoutNode: LayoutNode? = NodeChains.requireLayoutNode(focusNode)
    while (layoutNode != null) {
        if ((layoutNode.nodes.head as Node).aggregateChildKindSet and 0x400 != 0) {
            while (node != null) {
                if (node.kindSet and 0x400 != 0) {
                    var current: Node? = node
                    var stack: NodeVector? = null
                    while (current != null) {
                        if (current is FocusNode) {
                            return current
                        }
                        if (current.kindSet and 0x400 != 0 && current is DelegatingNodeBase) {
                            var delegate: Node? = current.delegate
                            var count = 0
                            while (delegate != null) {
                                if (delegate.kindSet and 0x400 != 0) {
                                    count++
                                    if (count == 1) {
                                        current = delegate
                                    } else {
                                        if (stack == null) {
                                            stack = NodeVector(arrayOfNulls<Node>(16))
                                        }
                                        if (current != null) {
                                            stack.add(current)
                                            current = null
                                        }
                                        stack.add(delegate)
                                    }
                                }
                                delegate = delegate.child
                            }
                            if (count == 1) {
                                continue
                            }
                        }
                        current = NodeChains.pop(stack)
                    }
                }
                node = node.parent
            }
        }
        layoutNode = layoutNode.parent
        // Each higher layout node is scanned from its tail upward, continuing the walk toward the
        // root.
        node = layoutNode?.nodes?.tail as TailNode?
    }
    return null
}

/** 在 [layoutNode] 的节点链中查找首个满足 [predicate] 的语义节点。 */
private fun findSemanticsNode(layoutNode: LayoutNode, predicate: (FocusableNode) -> Boolean): FocusableNode? {
    var node: Node? = layoutNode.nodes.head as Node
    if (node!!.aggregateChildKindSet and 8 != 0) {
        while (node != null) {
            if (node.kindSet and 8 != 0) {
                var current: Node? = node
                var stack: NodeVector? = null
                while (current != null) {
                    if (current is FocusableNode) {
                        if (predicate(current)) {
                            return current
                        }
                    } else if (current.kindSet and 8 != 0 && current is DelegatingNodeBase) {
                        var delegate: Node? = current.delegate
                        var count = 0
                        while (delegate != null) {
                            if (delegate.kindSet and 8 != 0) {
                                count++
                                if (count == 1) {
                                    current = delegate
                                } else {
                                    if (stack == null) {
                                        stack = NodeVector(arrayOfNulls<Node>(16))
                                    }
                                    if (current != null) {
                                        stack.add(current)
                                        current = null
                                    }
                                    stack.add(delegate)
                                }
                            }
                            delegate = delegate.child
                        }
                        if (count == 1) {
                            continue
                        }
                    }
                    current = NodeChains.pop(stack)
                }
            }
            // Once no remaining node in the chain carries bit 8, the walk stops. Child layout
            // nodes are never visited.
            if (node.aggregateChildKindSet and 8 == 0) {
                break
            }
            node = node.child
        }
    }
    return null
}

/** 显示带图标、标题、内容与两个按钮的确认对话框。 */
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
    // Buttons dismiss before running their callback. Back-press cancel runs neither callback.
    confirmBtn.setOnClickListener { dialog.dismiss(); onPositive() }

    val cancelBtn = view.findViewById<TextView>(R.id.dialog_cancel_button)
    cancelBtn.setText(negativeRes)
    cancelBtn.setOnClickListener { dialog.dismiss(); onNegative() }

    dialog.show()
    // Window size and dim are set after show(). The width is 92% of the screen, so 1080 px gives
    // 993.
    dialog.window?.apply {
        setBackgroundDrawableResource(android.R.color.transparent)
        setDimAmount(0.45f)
        val metrics = activity.resources.displayMetrics
        setLayout((metrics.widthPixels * 0.92f).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }
    return dialog
}

/** 将状态对象保存到视图标签上。 */
fun setViewTag(view: View, state: ViewTagState?) {
    // Passing null clears the tag.
    view.setTag(R.id.tag_view_state, state)
}

/** 判断两个值是否相等。 */
fun isEqual(first: Int, second: Int): Boolean {
    return first == second
}

/** 通过父视图 post 一个针对 [checkBox] 的任务。 */
fun postToParent(checkBox: CheckBox) {
    // Without a View parent nothing is posted.
    val view = checkBox.parent as? View ?: return
    view.post(DispatchTask(16, checkBox, view))
}

/** 解析并返回结构化结果/状态。 */
fun parseFrame(frame: RideFrame): BleMessage? {
    val data: ByteArray = frame.payload
    return when (frame.commandId) {
        161 -> {
            when (data.size) {
                14, 15, 16 -> {
                    val firstByte = data[0].toInt() and 255
                    val imei1Nibble = data[1].toInt() and 255
                    val imei2Nibble = data[2].toInt() and 255
                    val neutralByte = data[3].toInt() and 255
                    val tripByte = data[4].toInt() and 255
                    val firmwareRaw = readUShort(5, data)
                    // In the 16-byte form the lock byte moves from index 7 to the last byte, index
                    // 15.
                    val lockByte = data[if (data.size == 16) 15 else 7].toInt() and 255
                    val timestampSeconds = readUInt(8, data)
                    // The version keeps the last three decimal digits, one per component. For
                    // example, raw 1234 becomes 234, which gives "2.3.4".
                    val versionCode = readUShort(12, data) % 1000
                    // Byte 4 is passed before byte 3, the same order the 5-byte form below uses.
                    HeartbeatMessage(
                        firstByte,
                        imei1Nibble,
                        imei2Nibble,
                        tripByte,
                        neutralByte,
                        firmwareRaw,
                        lockByte,
                        timestampSeconds,
                        "${versionCode / 100}.${versionCode / 10 % 10}.${versionCode % 10}",
                        if (data.size >= 15) data[14].toInt() and 255 else null,
                    )
                }

                5 -> HeartbeatMessage(
                    data[0].toInt() and 255,
                    data[1].toInt() and 255,
                    data[2].toInt() and 255,
                    data[4].toInt() and 255,
                    data[3].toInt() and 255,
                )

                4 -> HeartbeatMessage(
                    data[0].toInt() and 255,
                    data[1].toInt() and 255,
                    data[2].toInt() and 255,
                    data[3].toInt() and 255,
                )

                else -> null
            }
        }

        // Only an empty payload is accepted here. Every unknown command id or unexpected size
        // yields null.
        162 -> if (data.isEmpty()) BleIdle else null
        166 -> when (data.size) {
            // Any nonzero byte counts as present.
            1 -> PresenceMessage(personPresent = data[0].toInt() != 0)
            else -> null
        }

        168 -> when (data.size) {
            1 -> when (data[0].toInt() and 255) {
                0 -> PostureMessage(kind = PostureKind.INSTALLATION)
                1 -> PostureMessage(kind = PostureKind.POSTURE)
                else -> null
            }

            else -> null
        }

        169 -> when (data.size) {
            1 -> when (data[0].toInt() and 255) {
                0 -> ReasonWrapper(reason = ReasonKind.TOO_CLOSE_TO_SENSOR)
                1 -> ReasonWrapper(reason = ReasonKind.TOO_FAR_FROM_SENSOR)
                2 -> ReasonWrapper(reason = ReasonKind.PERSON_NOT_DETECTED)
                else -> null
            }

            else -> null
        }

        164 -> when (data.size) {
            // The 88 bytes are 64 single bytes followed by six 4-byte little-endian values at
            // 64..87. Values above Int.MAX_VALUE wrap to negative in toInt().
            88 -> {
                val gravityX = (0 until 64).map { i -> data[i].toInt() and 255 }
                RawData(
                    gravityX = gravityX,
                    timestampUnix = readUInt(64, data).toInt(),
                    accelerometerX = readUInt(68, data).toInt(),
                    accelerometerY = readUInt(72, data).toInt(),
                    rotationX = readUInt(76, data).toInt(),
                    rotationY = readUInt(80, data).toInt(),
                    rotationZ = readUInt(84, data).toInt(),
                )
            }

            else -> null
        }

        // The layout is 4+4 bytes, then six 4-byte floats (through 31), then 64 little-endian
        // shorts (32..159), then bytes 160 and 161, for 162 bytes total. Size 166 adds a float at
        // 162..165, and size 167 adds byte 166.
        163 -> when (data.size) {
            in intArrayOf(162, 166, 167) -> RideData(
                timestamp = readUInt(0, data).toInt(),
                rideId = readUInt(4, data),
                accelerationX = Float.fromBits(readUInt(8, data).toInt()),
                accelerationY = Float.fromBits(readUInt(12, data).toInt()),
                accelerationZ = Float.fromBits(readUInt(16, data).toInt()),
                rotationX = Float.fromBits(readUInt(20, data).toInt()),
                rotationY = Float.fromBits(readUInt(24, data).toInt()),
                rotationZ = Float.fromBits(readUInt(28, data).toInt()),
                gravityX = (0 until 64).map { i -> readUShort(i * 2 + 32, data) },
                severity = data[160].toInt() and 255,
                anomalySpike = data[161].toInt() and 255,
                rotationAngle = if (data.size >= 166) Float.fromBits(readUInt(162, data).toInt()) else null,
                thermalState = if (data.size == 167) data[166].toInt() and 255 else null,
            )

            else -> null
        }

        182 -> when {
            // Any multiple of 4 is accepted, including an empty payload, which yields an empty
            // order list.
            data.size % 4 == 0 -> PendingOrders(
                orderIds = (data.size / 4).let { count ->
                    (0 until count).map { i -> readUInt(i * 4, data).toInt() }
                },
            )
            else -> null
        }

        167 -> when (data.size) {
            4 -> RideFrameValue(rideFrame = readUInt(0, data))
            else -> null
        }

        165 -> when (data.size) {
            8 -> {
                // The 4-byte value spans bytes 3..6 and overlaps no other field. Frames with a
                // value above 100000 are dropped as null.
                val rideId = readUInt(3, data)
                when {
                    rideId <= 100000L -> PositionMeasurement(
                        timestampByte0 = data[0].toInt() and 255,
                        timestampByte1 = data[1].toInt() and 255,
                        timestampByte2 = data[2].toInt() and 255,
                        rideId = rideId.toInt(),
                        field2 = data[7].toInt() and 255,
                    )
                    else -> null
                }
            }
            else -> null
        }

        else -> null
    }
}

/** 拼接一行日志文本；[detail] 为空白时省略。 */
fun formatLogLine(
    timestamp: Long,
    logLevel: String,
    kind: LogKind,
    status: LogStatus,
    detail: String?,
): String {
    // A new formatter per call means no instance is shared between threads. Locale.US keeps the
    // digits ASCII, and the device time zone is used.
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp))
    // A null or blank detail adds no suffix.
    val suffix = detail?.takeUnless { it.isBlank() }?.let { " | $it" } ?: ""
    val statusText = status.value
    val builder = StringBuilder().append(date).append(" | ").append(logLevel).append(" | ").append(kind.tag)
        .append(" | ")
    return LogFormatter.format(statusText, suffix, builder)
}

/** 先在兄弟节点中搜索，未找到时再扩展布局边界后搜索。 */
fun searchFocusAround(
    parent: FocusNode,
    child: FocusNode,
    direction: Int,
    f: (FocusNode) -> Boolean,
): Boolean {
    if (searchOneDimension(parent, child, direction, f)) {
        return true
    }
    // The wider search runs only when the one-dimensional search fails. A null result counts as
    // not found.
    val found = CacheStore.getOrPut(parent, direction, FocusSearchStep(parent, child, direction, f, 0)) as Boolean?
    return found ?: false
}

/** 按焦点状态在 [node] 及其子节点中搜索（方向 1）。 */
fun searchFocusBackward(
    node: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    return when (node.focusState.ordinal) {
        0, 2 -> searchChildrenAll(node, f)
        1 -> {
            val targetChild =
                SharedUtils.focusedChild(node) ?: throw IllegalStateException("ActiveParent must have a focusedChild")
            searchFocusBackward(targetChild, f) || searchFocusAround(node, targetChild, 1, f)
        }

        // A node with canFocus set is offered directly, and its children are not searched.
        3 -> if (node.focusProperties.canFocus) {
            f(node)
        } else {
            searchChildrenAll(node, f)
        }

        else -> throw UnexpectedStateException(0)
    }
}

/** 将协议名解析为 [Protocol]。 */
@Throws(IOException::class)
fun parseProtocol(name: String): Protocol {
    return when (name) {
        "http/1.0" -> Protocol.HTTP_1_0
        "http/1.1" -> Protocol.HTTP_1_1
        "h2_prior_knowledge" -> Protocol.H2_PRIOR_KNOWLEDGE
        "h2" -> Protocol.HTTP_2
        "spdy/3.1" -> Protocol.SPDY_3
        "quic" -> Protocol.QUIC
        else -> throw IOException("Unexpected protocol: $name")
    }
}

/** 沿视图及其父视图查找保存在标签上的状态对象。 */
fun getViewTagState(view: View): ViewTagState? {
    // The search starts at view itself, so the nearest tag wins. It stops when a parent is not a
    // View.
    return generateSequence(view) { it.parent as? View }
        .mapNotNull { it.getTag(R.id.tag_view_state) as? ViewTagState }
        .firstOrNull()
}

/** 通过反射读取系统的 Emoji 一致性集合，元素类型不符或失败时返回空集合。 */
fun getEmojiConsistencySet(): Set<Any?> {
    return try {
        // Any reflection failure, including a missing class, yields an empty set.
        val method: Method = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
        val result = method.invoke(null)
        if (result == null) {
            Collections.emptySet()
        } else {
            @Suppress("UNCHECKED_CAST")
            val set = result as Set<Any?>
            for (elem in set) {
                // One element that is not an IntArray discards the whole set.
                if (elem !is IntArray) {
                    return Collections.emptySet()
                }
            }
            set
        }
    } catch (e: Throwable) {
        Collections.emptySet()
    }
}

/** 读取导航器类上注解的名称，并缓存结果。 */
fun getNavigatorName(
    navigatorClass: Class<*>,
): String {
    val cache = NavigatorNames.cache
    var name = cache[navigatorClass]
    if (name == null) {
        name = navigatorClass.getAnnotation(NavigatorName::class.java)?.value
        // A missing or empty name throws, and nothing is cached for that class.
        if (name == null || name.length <= 0) {
            val str = "No @Navigator.Name annotation found for "
            val simpleName = navigatorClass.simpleName
            throw IllegalArgumentException(str + simpleName)
        } else {
            cache[navigatorClass] = name
            return name
        }
    }
    return name
}

/** 查找首个满足 `isFocusable()` 的语义节点。 */
fun findFocusableNode(layoutNode: LayoutNode): FocusableNode? {
    return findSemanticsNode(layoutNode) { node: FocusableNode -> node.isFocusable() }
}

/** 当前线程是否为主线程。 */
fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

/** 判断事件中所有指针的类型是否都为 2。 */
fun isAllPointersUp(event: PointerInputChanges): Boolean {
    // Empty changes return true.
    for (elem in event.changes) {
        if (!PointerCheck.isUp((elem as PointerChange).type, 2)) {
            return false
        }
    }
    return true
}
