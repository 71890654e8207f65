// Library code that R8 had merged into ComposeViewUtils: Compose's one-dimensional focus search,
// pointer and text-drag gesture loops, a lowered draw and focus-listener composable, the
// ViewModel lookup of lifecycle-viewmodel-compose, kotlinx.coroutines' undispatched start, SQLite
// argument binding, okhttp's Protocol.get, emoji2's consistency set, the saved-state view tag
// and navigation's Navigator.Name lookup. The real libraries provide all of it and nothing in the
// app calls it, so this file stays out of the build (held-out.txt); ComposeViewUtils keeps the
// app's own functions.
@file:JvmName("ComposeViewUtilsLibraryParts")

package app.ui.util

import actions.DragUpdateAction
import android.view.View
import androidx.compose.ui.node.LayoutNode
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
import app.ble.rules.Modifier
import modifier.Node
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
import runtime.ComposerContext
import runtime.ComposerEmpty
import savedstate.ViewTagState
import scopes.CoroutineScopeLike
import selection.SelectionModes
import semantics.LayoutModifierCoordinates
import sqlite.SqlStatement
import startup.CoroutineStarter
import textdrag.DragMoveAction
import textdrag.TextDragListener
import textfield.FocusListener
import textfield.TextInputOwner
import ui.CompositionLocals
import ui.ViewConfig
import vectors.NodeVector
import widgets.Boxes
import java.io.IOException
import java.lang.reflect.Method
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

var primaryVector: VectorImage? = null
var secondaryVector: VectorImage? = null
/** 判断四个圆角的横纵半径是否相同且彼此相等。 */
fun hasUniformCornerRadii(rect: RoundedRect): Boolean {
    // Every comparison is against topLeft's x radius, so true needs all eight values to equal it;
    // e.g. every corner at (4, 4) gives true, but a bottom-left of (4, 3) gives false.
    val topLeft = rect.topLeftRadius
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

/** 根据 `factory` 参数获取 ViewModel。 */
fun createViewModel(
    viewModelClass: Class<out ViewModel>,
    owner: ViewModelStoreOwner,
    factory: ViewModelProvider.Factory?,
    extras: CreationExtras,
    composer: ComposerContext,
): ViewModel {
    // The replace group brackets the lookup in its own composer group; the endGroup below must
    // pair with it, so an early return between them would unbalance the composer.
    composer.startReplaceGroup(-1566358618)

    val vmClass = viewModelClass.kotlin
    // Factory priority: an explicit factory with the given extras, then the owner's default
    // factory with the given extras, else a fallback factory with CreationExtras.Empty, which
    // drops the extras passed in.
    val provider = when {
        factory != null -> ViewModelProvider(owner.viewModelStore, factory, extras)
        owner is HasDefaultViewModelProviderFactory -> ViewModelProvider(
            owner.viewModelStore,
            owner.defaultViewModelProviderFactory,
            extras,
        )

        else -> ViewModelProvider(owner.viewModelStore, viewmodel.DefaultFactories.instance, CreationExtras.Empty)
    }
    // The provider returns the instance already held in the owner's ViewModelStore for this class
    // and creates one only when the store has none, so repeated recompositions get the same
    // object.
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
    // When the 0xe bits of changed are zero, the caller left the modifier's state unknown, so the
    // composer is asked: 4 if it changed, 2 if not. Bits the caller did set are kept as they are.
    val dirty = if (changed and 0xe == 0) {
        (if (composer.changed(modifier)) 4 else 2) or changed
    } else {
        changed
    }
    // The same pattern for content in the 0x70 bits: 32 if the instance changed, 16 if not. Worked
    // case: changed = 0 with both unchanged gives dirty = 2, then flags = 2 or 16 = 18.
    val flags = if (changed and 0x70 == 0) dirty or (if (composer.changedInstance(content)) 32 else 16) else dirty
    // Skipping happens only when the masked flags equal 18, that is, both arguments are known
    // unchanged, and the composer allows skipping; with changed = 0 and no changes, 18 and 0x5b is
    // 18, so the body is skipped.
    if (flags and 0x5b == 18 && composer.isSkipping()) {
        composer.skipToGroupEnd()
    } else {
        Boxes.Box(composer, androidx.compose.ui.draw.a_2.a(modifier, content))
    }
    // endRestartGroup yields a scope only when recomposition may need to rerun this group; the
    // DrawRestart stored there holds the same modifier, content and changed, so the call can be
    // repeated.
    composer.endRestartGroup()?.updateScope = DrawRestart(modifier, content, changed, 0)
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
    // The hosting Android View comes from the composition local and is one of the keys that decide
    // whether the listener is rebuilt.
    val view = composer.consume(CompositionLocals.LocalView) as View
    composer.startReplaceGroup(1618982084)
    // The non-short-circuit or runs all three changed calls every time, so the composer sees the
    // same sequence of checks on each pass. The owner is not a key, so a new owner alone keeps the
    // old listener.
    val invalid = composer.changed(dispatcher) or composer.changed(store) or composer.changed(view)
    val rememberedValue = composer.rememberedValue()
    // A FocusListener is built on first composition, when the slot still holds Empty, or when any
    // key changed; otherwise the remembered one stays.
    if (invalid || rememberedValue == ComposerEmpty.Empty) {
        val value = FocusListener(store, dispatcher, owner, view)
        composer.updateRememberedValue(value)
    }
    composer.endGroup(false)
    // The restart scope reruns this function with the same arguments and changed flags.
    composer.endRestartGroup()?.updateScope = FocusListenerRestart(store, owner, dispatcher, changed)
}

/** 查找 [layoutNode] 的语义节点并构建其坐标信息。 */
fun findModifierCoordinates(layoutNode: LayoutNode, nested: Boolean): LayoutModifierCoordinates {
    // The predicate accepts any node, so this takes the first FocusableNode in the chain; the !!
    // on it and on collapsedSemantics throws if the layout node has no such node or no semantics.
    val found = findSemanticsNode(layoutNode) { true }
    val node = (found!! as Node).node
    val config = layoutNode.collapsedSemantics!!
    return LayoutModifierCoordinates(node, nested, layoutNode, config)
}

/** 等待直到某次指针事件中的所有指针都满足释放条件，并返回该事件。 */
suspend fun processPointerEvents(pipeline: PointerPipeline): PointerInputChanges {
    // Events are read in the Main pass. An event with no changes returns at once, because
    // allReleased stays true.
    var event = pipeline.awaitPointerEvent(PointerEventPass.Main)
    while (true) {
        val changes = event.changes
        var allReleased = true
        for (i in 0 until changes.size) {
            if (!PointerCheck.isReleased(changes[i] as PointerChange)) {
                allReleased = false
                break
            }
        }
        if (allReleased) {
            return event
        }
        // A single change that fails isReleased is enough to wait for the next event.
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
    // The counter carries state across calls: the previous down change and the running click
    // count.
    val previous = counter.lastChange as PointerChange?
    val first = event.changes[0] as PointerChange
    // A press extends the click run only when it lands within doubleTapTimeout of the previous
    // press and under 100 units away from it; e.g. a second press close in both time and distance
    // makes count 2, and a slow or distant press resets it to 1.
    if (previous != null &&
        first.uptime - previous.uptime < (counter.config as ViewConfig).doubleTapTimeout() &&
        Offsets.distance(Offsets.minus(first.position, previous.position)) < 100.0
    ) {
        counter.count++
    } else {
        counter.count = 1
    }
    counter.lastChange = first
    val down = event.changes[0] as PointerChange
    // Counts of 3 and above map to triple-click, so a fourth rapid press stays in triple-click
    // mode.
    val mode = when (counter.count) {
        1 -> SelectionModes.singleClick
        2 -> SelectionModes.doubleClick
        else -> SelectionModes.tripleClick
    }
    // The processor may refuse to start; then no drag is tracked and finishDrag is not called.
    if (!processor.startDrag(down.position, mode)) {
        return
    }
    val finished = DragGestures.drag(pipeline, down.id, DragUpdateAction(24, processor, mode)) as Boolean
    // When drag reports true, changes in the owner's current event that pass shouldConsume are
    // consumed, so later handlers see them as used.
    if (finished) {
        val changes = pipeline.owner.currentEvent.changes
        for (i in 0 until changes.size) {
            val change = changes[i] as PointerChange
            if (PointerCheck.shouldConsume(change)) {
                change.consume()
            }
        }
    }
    // finishDrag runs whether drag reported true or false, but not when drag throws, since it sits
    // outside any finally.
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
        // A null from awaitSlop ends tracking before onStart, so the listener hears nothing.
        val dragStart = DragGestures.awaitSlop(down.id, pipeline) as PointerChange? ?: return
        val position = dragStart.position
        // Tracking continues only when the slop point lies at least touchSlop from the down position.
        if (Offsets.distance(Offsets.minus(down.position, position)) < pipeline.viewConfiguration().touchSlop()) {
            return
        }
        // onStart gets the slop point, not the original down position.
        listener.onStart(position)
        val finished = DragGestures.drag(pipeline, dragStart.id, DragMoveAction(listener, 1)) as Boolean
        // A true result from drag ends with onStop; false ends with onCancel, so a started drag
        // reports exactly one of the two unless the coroutine is cancelled later.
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
        // Cancellation reports onCancel and is rethrown so the coroutine still ends. A
        // cancellation before onStart also lands here, so a listener can see onCancel without
        // onStart.
        listener.onCancel()
        throw e
    }
}

/** 按焦点状态在 [node] 及其子节点中搜索（方向 2）。 */
fun searchFocusForward(
    node: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    // The branch is picked by the ordinal of focusState: 0 and 2 search the children from last to
    // first; 1 goes through the focused child; 3 tries the children before the node itself.
    return when (node.focusState.ordinal) {
        0, 2 -> searchChildrenFocus(node, f)
        1 -> {
            val targetChild =
                SharedUtils.focusedChild(node) ?: throw IllegalStateException("ActiveParent must have a focusedChild")
            when (targetChild.focusState.ordinal) {
                // When the focused child is in state 0 or 2, the search skips its inside and moves
                // on to its siblings and beyond.
                0, 2 -> searchFocusAround(node, targetChild, 2, f)
                // A focused child that is itself in state 1 is searched inside first, then its
                // siblings, and last the child itself if it can take focus.
                1 -> {
                    if (searchFocusForward(targetChild, f)) {
                        return true
                    }
                    if (searchFocusAround(node, targetChild, 2, f)) {
                        return true
                    }
                    targetChild.focusProperties.canFocus && f(targetChild)
                }

                // A focused child in state 3 throws with the same message as a missing focused
                // child.
                3 -> throw IllegalStateException("ActiveParent must have a focusedChild")
                else -> throw UnexpectedStateException(0)
            }
        }

        // Unlike the backward search, state 3 tries the children before the node, so the node is
        // offered last.
        3 -> {
            if (searchChildrenFocus(node, f)) {
                return true
            }
            node.focusProperties.canFocus && f(node)
        }

        else -> throw UnexpectedStateException(0)
    }
}

/** 按类型将参数依次绑定到语句（索引从 1 开始）。 */
fun bindArgs(statement: SqlStatement, args: Array<out Any?>?) {
    // A null array binds nothing and returns.
    if (args == null) {
        return
    }
    // Bind positions are 1-based: args[0] goes to position 1 and args[2] to position 3.
    for ((index, arg) in args.withIndex()) {
        val bindIndex = index + 1
        // Float widens to double; Int, Short and Byte widen to long; Boolean binds as 1 or 0. Any
        // other type, such as Char, throws with the value and its position.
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

/** 在当前线程直接启动 [block] 并返回其结果或挂起标记。 */
fun runCoroutineBlock(
    coroutineScope: CoroutineScopeLike,
    isDirect: Boolean,
    receiver: Any?,
    block: (Any?, Any?) -> Any?,
): Any? {
    var state: Any?
    try {
        // A block that is not a ContinuationBase goes through startWrapped; otherwise it is
        // invoked directly with the receiver and the scope as its continuation.
        state = if (block !is ContinuationBase) {
            CoroutineStarter.startWrapped(coroutineScope, block, receiver)
        } else {
            block.invoke(receiver, coroutineScope)
        }
    } catch (e: DispatchFailure) {
        // A DispatchFailure's wrapped cause completes the scope with an error state and is then
        // rethrown instead of being returned.
        val cause = e.failure
        coroutineScope.finishWithState(CompletedWithError(false, cause))
        throw cause
    } catch (th: Throwable) {
        // Any other throwable becomes an error state and goes through the normal completion below.
        state = CompletedWithError(false, th)
    }
    // A suspended block returns the marker; its result reaches the scope later.
    if (state === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state2 = coroutineScope.makeCompletingOnce(state)
    // When completion has to wait for children, the caller also gets the suspended marker.
    if (state2 === CoroutineBuilders.COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    coroutineScope.afterCompletion()
    if (state2 is CompletedWithError) {
        // When not direct and the error is this scope's own CancelledScopeException, the block's
        // own state decides: its cause is thrown if it failed, otherwise its value is returned, so
        // cancelling this scope does not hide the block's result.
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
    // A successful state is unboxed before it is returned.
    return CoroutineBuilders.unboxState(state2)
}

/** 在 [parent] 的子节点中按升序查找（方向 1）。 */
fun searchChildrenAll(
    parent: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    // Children are tried in ascending sorted order, skipping ones that are not focusable, and any
    // stops at the first child whose backward search succeeds.
    return collectFocusableChildren(parent).any { child: FocusNode -> SharedUtils.isFocusable(child) && searchFocusBackward(child, f) }
}

/** 在 [parent] 的子节点中按降序查找（方向 2）。 */
fun searchChildrenFocus(
    parent: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    val children = collectFocusableChildren(parent)
    // The reversed indices walk the same sorted list from last to first, mirroring
    // searchChildrenAll.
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
    // Precondition: the parent must be an ActiveParent, or check throws IllegalStateException.
    check(parent.focusState == FocusStateKind.ActiveParent) { "This function should only be used within a parent that has focus." }
    val children = collectFocusableChildren(parent)
    if (FocusDirections.matches(direction, 1)) {
        var found = false
        // Direction 1 walks forward; nodes up to and including current are passed over.
        for (child in children) {
            if (found && SharedUtils.isFocusable(child) && searchFocusBackward(child, f)) return true
            // found is set after the test, so current itself is never tried.
            if (child == current) found = true
        }
    } else {
        // Any direction that is neither 1 nor 2 fails this check.
        check(FocusDirections.matches(direction, 2)) { "This function should only be used for 1-D focus search" }
        var found = false
        // Direction 2 walks from the end, so the siblings before current are tried nearest first.
        for (i in children.indices.reversed()) {
            val child = children[i]
            if (found && SharedUtils.isFocusable(child) && searchFocusForward(child, f)) return true
            if (child == current) found = true
        }
    }
    // For direction 2, after the siblings the parent itself is offered to f if it can focus, but
    // only when a focusable ancestor exists; a parent with none returns false.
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
    // The node must be attached, or this throws before any traversal.
    val self: Node = parent.node
    if (!self.isAttached) {
        throw IllegalStateException("visitChildren called on an unattached node")
    }
    val children = ArrayList<FocusNode>(16)
    // branches is a work stack, seeded with self's child or, when self has none, with what
    // NodeChains.addChildren adds for self.
    val branches = NodeVector(arrayOfNulls<Node>(16))
    val firstChild: Node? = self.child
    if (firstChild == null) {
        NodeChains.addChildren(branches, self)
    } else {
        branches.add(firstChild)
    }
    // Popping from the end makes the walk depth-first.
    while (branches.isNotEmpty()) {
        var node: Node? = branches.removeAt(branches.size - 1) as Node
        // A node whose aggregate set lacks bit 0x400 is not searched itself; its children are
        // pushed and the walk goes on.
        if (node!!.aggregateChildKindSet and 0x400 == 0) {
            NodeChains.addChildren(branches, node)
            continue
        }
        // Along the child chain the first node with bit 0x400 is collected and the loop breaks, so
        // matches deeper below it are not gathered: only the nearest layer is returned.
        while (node != null) {
            if (node.kindSet and 0x400 != 0) {
                var current: Node? = node
                var stack: NodeVector? = null
                while (current != null) {
                    if (current is FocusNode) {
                        children.add(current)
                    } else if (current.kindSet and 0x400 != 0 && current is DelegatingNodeBase) {
                        var delegate: Node? = current.delegate
                        var count = 0
                        // A delegating node with one matching delegate is followed in place; with
                        // two or more, the current node and every match are pushed on the stack
                        // and popped in turn.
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
    // The final sort makes the order independent of traversal order; the ascending and descending
    // searches depend on it.
    children.sortWith(FocusNodeComparator.INSTANCE)
    return children
}

/** 沿祖先链查找最近的可聚焦节点。 */
private fun findFocusableAncestor(focusNode: FocusNode): FocusNode? {
    val self: Node = focusNode.node
    if (!self.isAttached) {
        throw IllegalStateException("visitAncestors called on an unattached node")
    }
    // The walk starts at the parent, so the focus node itself is never returned.
    var node: Node? = self.parent
    var layoutNode: LayoutNode? = NodeChains.requireLayoutNode(focusNode)
    while (layoutNode != null) {
        // A layout node whose head aggregate set lacks bit 0x400 is skipped as a whole, without
        // visiting its chain.
        if ((layoutNode.nodes.head as Node).aggregateChildKindSet and 0x400 != 0) {
            while (node != null) {
                if (node.kindSet and 0x400 != 0) {
                    var current: Node? = node
                    var stack: NodeVector? = null
                    // The first FocusNode met is returned, so the result is the nearest one,
                    // including one reached through a delegate.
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
        // On moving up a layout node the walk resumes from the tail of the parent's chain and goes
        // parent-ward from there.
        node = layoutNode?.nodes?.tail as TailNode?
    }
    return null
}

/** 在 [layoutNode] 的节点链中查找首个满足 [predicate] 的语义节点。 */
private fun findSemanticsNode(layoutNode: LayoutNode, predicate: (FocusableNode) -> Boolean): FocusableNode? {
    // Same chain walk as the focus searches, but keyed on bit 8 and testing FocusableNode with the
    // predicate.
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
            // The walk stops as soon as no node further down the chain carries bit 8.
            if (node.aggregateChildKindSet and 8 == 0) {
                break
            }
            node = node.child
        }
    }
    return null
}

/** 将状态对象保存到视图标签上。 */
fun setViewTag(view: View, state: ViewTagState?) {
    // Storing null leaves this view without a state, so getViewTagState will look at its parents
    // instead.
    view.setTag(R.id.tag_view_state, state)
}

/** 先在兄弟节点中搜索，未找到时再扩展布局边界后搜索。 */
fun searchFocusAround(
    parent: FocusNode,
    child: FocusNode,
    direction: Int,
    f: (FocusNode) -> Boolean,
): Boolean {
    // Siblings are searched first; the cached step runs only when that fails.
    if (searchOneDimension(parent, child, direction, f)) {
        return true
    }
    // getOrPut is keyed by parent and direction, runs a FocusSearchStep, and a null result counts
    // as not found.
    val found = CacheStore.getOrPut(parent, direction, FocusSearchStep(parent, child, direction, f, 0)) as Boolean?
    return found ?: false
}

/** 按焦点状态在 [node] 及其子节点中搜索（方向 1）。 */
fun searchFocusBackward(
    node: FocusNode,
    f: (FocusNode) -> Boolean,
): Boolean {
    return when (node.focusState.ordinal) {
        // States 0 and 2 search the children in ascending order.
        0, 2 -> searchChildrenAll(node, f)
        1 -> {
            val targetChild =
                SharedUtils.focusedChild(node) ?: throw IllegalStateException("ActiveParent must have a focusedChild")
            // The || short-circuits, so siblings are searched only when nothing inside the focused
            // child matched.
            searchFocusBackward(targetChild, f) || searchFocusAround(node, targetChild, 1, f)
        }

        // State 3 offers the node itself when it can focus and looks at its children only when it
        // cannot.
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
    // Names must match exactly and case-sensitively; any other name, including an uppercase one,
    // throws IOException.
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
    // The walk starts with the view itself, ends at the first parent that is not a View, and
    // returns the nearest state found.
    return generateSequence(view) { it.parent as? View }
        .mapNotNull { it.getTag(R.id.tag_view_state) as? ViewTagState }
        .firstOrNull()
}

/** 通过反射读取系统的 Emoji 一致性集合，元素类型不符或失败时返回空集合。 */
fun getEmojiConsistencySet(): Set<Any?> {
    return try {
        // The method is static, so invoke gets a null receiver.
        val method: Method = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
        val result = method.invoke(null)
        if (result == null) {
            Collections.emptySet()
        } else {
            @Suppress("UNCHECKED_CAST")
            val set = result as Set<Any?>
            // A single element that is not an IntArray makes the whole result empty.
            for (elem in set) {
                if (elem !is IntArray) {
                    return Collections.emptySet()
                }
            }
            set
        }
    } catch (e: Throwable) {
        // Any throwable, such as a missing class or method or a failed cast, yields an empty set.
        Collections.emptySet()
    }
}

/** 读取导航器类上注解的名称，并缓存结果。 */
fun getNavigatorName(
    navigatorClass: Class<*>,
): String {
    val cache = NavigatorNames.cache
    // The cache is checked first, so the annotation is read once per class.
    var name = cache[navigatorClass]
    if (name == null) {
        name = navigatorClass.getAnnotation(NavigatorName::class.java)?.value
        // An empty name counts as missing and throws with the class's simple name.
        if (name == null || name.length <= 0) {
            val str = "No @Navigator.Name annotation found for "
            val simpleName = navigatorClass.simpleName
            throw IllegalArgumentException(str + simpleName)
        } else {
            // Only valid names are cached, so a class without a name is checked again, and fails
            // again, on every call.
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

/** 判断事件中所有指针的类型是否都为 2。 */
fun isAllPointersUp(event: PointerInputChanges): Boolean {
    // An event with no changes returns true.
    for (elem in event.changes) {
        if (!PointerCheck.isUp((elem as PointerChange).type, 2)) {
            return false
        }
    }
    return true
}

