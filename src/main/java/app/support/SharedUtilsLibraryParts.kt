// Library code that R8 had merged into SharedUtils: Compose's two-dimensional focus search and
// lazy-list scroll semantics, emoji2's metadata reader, okhttp's String.toRequestBody, coroutine
// intrinsics, WorkManager's WorkSpec id, the ArrowBack icon and Compose text and geometry helpers.
// The real libraries provide all of it and nothing in the app calls it, so this file stays out of
// the build (held-out.txt); SharedUtils keeps the app's own functions.
package app.support

import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.charset.Charset

/**
 * Error text of every direction switch below for a direction other than 3, 4, 5 or 6; only
 * searchFocusAmongSiblings maps 7 to 4 beforehand.
 */
private const val FOCUS_2D_ONLY = "This function should only be used for 2-D focus search"

abstract class SharedUtilsLibraryParts {
    companion object {
        @Volatile
        @JvmField
        var sharedInstance: q4.o_2? = null

        @JvmField
        var cachedArrowBack: I0.f_2? = null

        @JvmField
        var cachedVector: I0.f_2? = null

        @JvmStatic
        fun interceptedContinuation(continuation: V3.c_2<Any?>): V3.c_2<Any?> {
            // Only X3.c_2 continuations are asked for intercepted(); any other continuation, or a
            // null answer, comes back as given.
            val impl = continuation as? X3.c_2
            return impl?.intercepted() ?: continuation
        }

        /**
         * Whether rect lies on the search side of source. Each case has two tests; for 3, source.a
         * must exceed rect.a, and source.c must exceed rect.c or source.a reach rect.c. Example:
         * rect.a 0, rect.c 50, source.a 60, source.c 100 gives true; with source.a 0 the second
         * test fails. Cases 4, 5 and 6 mirror this on the other fields.
         */
        @JvmStatic
        fun isInDirection(direction: Int, rect: D0.d_2, source: D0.d_2): Boolean {
            return when {
                C0.b_2.a(direction, 3) ->
                    (source.c > rect.c || source.a >= rect.c) &&
                        source.a > rect.a

                C0.b_2.a(direction, 4) ->
                    (source.a < rect.a || source.c <= rect.a) &&
                        source.c < rect.c

                C0.b_2.a(direction, 5) ->
                    (source.d > rect.d || source.b >= rect.d) &&
                        source.b > rect.b

                C0.b_2.a(direction, 6) ->
                    (source.b < rect.b || source.d <= rect.b) &&
                        source.d < rect.d

                else -> error(FOCUS_2D_ONLY)
            }
        }

        /**
         * Scores a candidate rectangle: the gap along the search axis, squared and weighted 13,
         * plus the squared offset between centres across that axis. Example: gap 10 and offset 20
         * give 20*20 + 13*10*10 = 1700, while a candidate straight ahead at gap 12 gives 13*144 =
         * 1872, so the nearer but offset one wins.
         */
        @JvmStatic
        fun weightedFocusDistance(direction: Int, source: D0.d_2, other: D0.d_2): Long {
            val distance =
                when {
                    C0.b_2.a(direction, 3) -> {
                        source.a - other.c
                    }
                    C0.b_2.a(direction, 4) -> {
                        other.a - source.c
                    }
                    C0.b_2.a(direction, 5) -> {
                        source.b - other.d
                    }
                    C0.b_2.a(direction, 6) -> {
                        other.b - source.d
                    }
                    else -> error(FOCUS_2D_ONLY)
                }
            // An overlapping candidate (negative gap) counts as gap 0; toLong drops the fraction,
            // so 10.7 becomes 10.
            val majorDistance = Math.abs(Math.max(0.0f, distance)).toLong()

            val isHorizontal =
                C0.b_2.a(direction, 3) ||
                    C0.b_2.a(direction, 4)

            val sourceCenter: Float
            val otherCenter: Float
            // Centres are taken across the search axis: half of b() plus b for 3 and 4, half of
            // c() plus a for 5 and 6; any other direction throws.
            if (isHorizontal) {
                sourceCenter = source.b() / 2f + source.b
                otherCenter = other.b() / 2f + other.b
            } else {
                if (!C0.b_2.a(direction, 5) && !C0.b_2.a(direction, 6)) {
                    error(FOCUS_2D_ONLY)
                }
                sourceCenter = source.c() / 2f + source.a
                otherCenter = other.c() / 2f + other.a
            }

            val difference = Math.abs(sourceCenter - otherCenter).toLong()
            return difference * difference + 13 * majorDistance * majorDistance
        }

        /**
         * Semantics modifier for a lazy list: one coroutine scope kept across recompositions for
         * the scroll actions, and a semantics object rebuilt only when the item provider, state,
         * orientation or enabled flag changes.
         */
        @JvmStatic
        fun scrollSemantics(
            modifier: y0.l_2,
            itemProvider: m4.j_2,
            state: app.dispatch.D_2,
            orientation: U.f0_2,
            enabled: Boolean,
            reverseScrolling: Boolean,
            composer: m0.p_2
        ): y0.l_2 {
            composer.Z(1070136913)
            composer.Z(773894976)
            composer.Z(-492369756)
            var scopeHolder = composer.P()
            val empty = m0.l_2.a
            // A holder is made only while the value read back is the empty marker; on later passes
            // the earlier holder, and so the same scope, is returned.
            if (scopeHolder === empty) {
                val coroutineContext = m0.q_2.A(composer)
                val holder = m0.x_2(coroutineContext)
                composer.l0(holder)
                scopeHolder = holder
            }
            composer.t(false)
            val scope = (scopeHolder as m0.x_2).a
            composer.t(false)
            val keys = arrayOf<Any?>(itemProvider, state, orientation, enabled)
            composer.Z(-568225417)
            var changed = false
            // Using or instead of || keeps every g call running even after a change has been
            // found.
            for (index in 0 until 4) {
                changed = changed or composer.g(keys[index])
            }
            var semantics = composer.P()
            if (changed || semantics === empty) {
                val isVertical = orientation == U.f0_2.Vertical
                val indexMapping = app.dispatch.G_2(0, itemProvider)
                val scrollAxis = Z0.g_2(app.dispatch.F_2(state, 0), app.dispatch.F_2(state, 1), reverseScrolling)
                // With enabled false both actions are null; the index mapping, scroll axis and
                // collection info are still attached.
                val scrollByAction = if (enabled) app.dispatch.I_2(isVertical, scope as v4.d_2, state) else null
                val scrollToIndexAction = if (enabled) A0.d_2(itemProvider, scope as v4.d_2, state, 13) else null
                val collectionInfo = state.d()
                semantics = Z0.j_2.a(
                    y0.i.b,
                    false,
                    app.dispatch.E_2(indexMapping, isVertical, scrollAxis, scrollByAction, scrollToIndexAction, collectionInfo)
                )
                composer.l0(semantics)
            }
            composer.t(false)
            val result = modifier.e(semantics as y0.l_2)
            composer.t(false)
            return result
        }

        /**
         * Finds the emoji metadata in a font mapped into memory: it walks the table directory to
         * the 'meta' table, then that table's data maps to an 'Emji' or 'emji' record, and returns
         * a Y1.b_2 set up on the record's root table. Any failure along the way throws
         * IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): Y1.b_2 {
            // A duplicate has its own position and byte order, so the caller's buffer is left
            // where it was.
            val data = buffer.duplicate()
            data.order(ByteOrder.BIG_ENDIAN)
            (data as Buffer).position(data.position() + 4)
            // The count is read unsigned; a directory claiming more than 100 tables is refused.
            val tableCount = data.short.toInt() and 0xffff
            if (tableCount > 100) {
                throw IOException("Cannot read metadata.")
            }
            (data as Buffer).position(data.position() + 6)
            var recordIndex = 0
            var tableIndex = 0
            var metadataOffset: Long
            // Each directory entry is 16 bytes: tag, a skipped 4-byte field, the table's offset
            // from the file start, another skipped field. Without a 'meta' entry the offset ends
            // as -1.
            while (true) {
                if (tableIndex >= tableCount) {
                    metadataOffset = -1L
                    break
                }
                val tag = data.int
                (data as Buffer).position(data.position() + 4)
                metadataOffset = data.int.toLong() and 0xffffffffL
                (data as Buffer).position(data.position() + 4)
                // 'meta' table tag
                if (1835365473 == tag) {
                    break
                }
                tableIndex++
            }
            if (metadataOffset != -1L) {
                // The table offset counts from the file start, so it becomes a move relative to
                // the current position; 12 more header bytes precede the count of data maps.
                val skip = (metadataOffset - data.position()).toInt()
                (data as Buffer).position(data.position() + skip)
                (data as Buffer).position(data.position() + 12)
                val recordsCount = data.int.toLong() and 0xffffffffL
                // Each data map is 12 bytes (tag, offset, length); the length is read only to step
                // past it, and non-matching records are skipped.
                while (recordIndex < recordsCount) {
                    val tag = data.int
                    val recordOffset = data.int.toLong() and 0xffffffffL
                    data.int
                    // 'Emji' / 'emji' record tags
                    if (1164798569 != tag && 1701669481 != tag) {
                        recordIndex++
                        continue
                    }
                    (data as Buffer).position((recordOffset + metadataOffset).toInt())
                    val table = Y1.b_2(1)
                    // The record's contents are read little-endian: the root offset at the record
                    // start leads to the table, and the signed int there, subtracted, to its
                    // vtable. Example: a record at 200 with root offset 12 puts the table at 212;
                    // an int of 8 there puts the vtable at 204, and c takes the short stored at
                    // 204.
                    data.order(ByteOrder.LITTLE_ENDIAN)
                    val rootOffset = data.getInt(data.position())
                    val tablePosition = data.position() + rootOffset
                    table.d = data
                    table.a = tablePosition
                    val vtableStart = tablePosition - data.getInt(tablePosition)
                    table.b = vtableStart
                    table.c = (table.d as ByteBuffer).getShort(vtableStart).toInt()
                    return table
                }
            }
            // Reached with no 'meta' table, no data maps, or no matching record.
            throw IOException("Cannot read metadata.")
        }

        /**
         * Collects the focus nodes just below node without descending through them, then tries
         * them best first as seen from the focused node's rectangle: one that passes H0().a gets
         * onFound's answer, any other is searched inside through searchFocusRecursive, and one
         * that yields nothing is removed before the next pick.
         */
        @JvmStatic
        fun searchChildren(node: C0.p_2, focused: C0.p_2, direction: Int, onFound: C0.f_2): Boolean {
            val children = o0.f_2<C0.p_2>(arrayOfNulls(16))
            val self = node.a_4
            check(self.m) { "visitChildren called on an unattached node" }
            val stack = o0.f_2<y0.k_2>(arrayOfNulls(16))
            val firstChild = self.f
            if (firstChild == null) {
                T0.f_2.b(stack, self)
            } else {
                stack.c(firstChild)
            }
            while (stack.l()) {
                val top = stack.n(stack.c - 1)
                // When top's d lacks the 0x400 bit its chain is not walked; its children are
                // pushed instead.
                if ((top.d and 0x400) == 0) {
                    T0.f_2.b(stack, top)
                    continue
                }
                var node: y0.k_2? = top
                while (node != null) {
                    // Only the first node of the chain whose c has the bit is handled; the break
                    // below ends the chain walk after it.
                    if ((node.c and 0x400) != 0) {
                        var branches: o0.f_2<y0.k_2>? = null
                        while (node != null) {
                            if (node is C0.p_2) {
                                children.c(node)
                            } else if ((node.c and 0x400) != 0 && node is T0.n_2) {
                                // A delegating node with one matching delegate is followed in
                                // place without allocating; with two or more, every match, and the
                                // one held before, goes onto branches, and the loop goes on with
                                // T0.f_2.f(branches).
                                var delegate = node.o
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.c and 0x400) != 0) {
                                        count++
                                        if (count == 1) {
                                            node = delegate
                                        } else {
                                            if (branches == null) {
                                                branches = o0.f_2(arrayOfNulls(16))
                                            }
                                            if (node != null) {
                                                branches.c(node)
                                                node = null
                                            }
                                            branches.c(delegate)
                                        }
                                    }
                                    delegate = delegate.f
                                }
                                if (count == 1) {
                                    continue
                                }
                            }
                            node = T0.f_2.f(branches)
                        }
                        break
                    }
                    node = node.f
                }
            }
            while (children.l()) {
                // A null pick ends the whole search with false, even if other children are left.
                val candidate = findNextFocusCandidate(children, W4.d_2.p(focused), direction) ?: return false
                if (candidate.H0().a) {
                    return onFound.invoke(candidate) as Boolean
                }
                if (searchFocusRecursive(candidate, focused, direction, onFound)) {
                    return true
                }
                // The tried candidate is removed so the next round picks the next best.
                children.m(candidate)
            }
            return false
        }

        /**
         * Unpacks three fields, one byte each: strategy in the low byte, strictness in the next,
         * word break in the third; higher bits are ignored. Example: 0x010302 gives strategy 2,
         * strictness 3 and word break 1, shown as WordBreak.None.
         */
        @JvmStatic
        fun describeLineBreak(lineBreak: Int): String {
            val strategy = lineBreak and 0xFF
            val strictness = lineBreak shr 8 and 0xFF
            val wordBreak = lineBreak shr 16 and 0xFF

            val strategyText =
                when {
                    W4.d_2.n(strategy, 1) -> "Strategy.Simple"
                    W4.d_2.n(strategy, 2) -> "Strategy.HighQuality"
                    W4.d_2.n(strategy, 3) -> "Strategy.Balanced"
                    W4.d_2.n(strategy, 0) -> "Strategy.Unspecified"
                    else -> "Invalid"
                }

            val strictnessText =
                when {
                    W4.l_2.o(strictness, 1) -> "Strictness.None"
                    W4.l_2.o(strictness, 2) -> "Strictness.Loose"
                    W4.l_2.o(strictness, 3) -> "Strictness.Normal"
                    W4.l_2.o(strictness, 4) -> "Strictness.Strict"
                    W4.l_2.o(strictness, 0) -> "Strictness.Unspecified"
                    else -> "Invalid"
                }

            val wordBreakText =
                when (wordBreak) {
                    1 -> "WordBreak.None"
                    2 -> "WordBreak.Phrase"
                    0 -> "WordBreak.Unspecified"
                    else -> "Invalid"
                }

            return "LineBreak(strategy=" +
                strategyText +
                ", strictness=" +
                strictnessText +
                ", wordBreak=" +
                wordBreakText +
                ')'
        }

        @JvmStatic
        fun searchActiveFocus(focused: C0.p_2, direction: Int, block: C0.f_2): Boolean? {
            // Ordinal 1 is the ActiveParent state, as the check below compares with it; the search
            // follows the chain of focused children down, and a deeper result that is not false,
            // so true or null, is passed straight up.
            when (focused.I0().ordinal) {
                1 -> {
                    val currentChild = checkNotNull(W4.d_2.q(focused)) {
                        "ActiveParent must have a focusedChild"
                    }
                    return when (currentChild.I0().ordinal) {
                        1 -> {
                            val result = searchActiveFocus(currentChild, direction, block)
                            if (result != false) {
                                return result
                            }
                            check(currentChild.I0() == C0.o_2.ActiveParent) {
                                "Searching for active node in inactive hierarchy"
                            }
                            val grandchild = checkNotNull(W4.d_2.o(currentChild)) {
                                "ActiveParent must have a focusedChild"
                            }
                            // The deeper search returned false from a child still ActiveParent, so
                            // the search runs inside focused, ranked from that child's own focused
                            // child.
                            searchFocusRecursive(focused, grandchild, direction, block)
                        }
                        // A child in state 0 or 2 ends the chain; the search runs inside focused,
                        // ranked from that child's rectangle.
                        0, 2 -> searchFocusRecursive(focused, currentChild, direction, block)
                        3 -> error("ActiveParent must have a focusedChild")
                        else -> throw G1.l_2(0)
                    }
                }

                // A focused node in state 0 or 2 searches the focusables collected under it,
                // starting from a corner of its bounds.
                0, 2 -> return searchFocusAmongSiblings(focused, direction, block)

                // State 3 asks block only when focused passes H0().a; otherwise the result is
                // false.
                3 -> {
                    return if (focused.H0().a) block.invoke(focused) as Boolean else false
                }

                else -> throw G1.l_2(0)
            }
        }

        @JvmStatic
        fun invokeWithContinuation(completion: V3.c_2<Any?>, block: f4.e_2<Any?, Any?, Any?>, receiver: Any?): Any? {
            val context = completion.context
            // The wrapper type depends only on whether the completion's context is the V3.i.a
            // instance; block runs at once with it.
            val wrapper = if (context === V3.i.a) W3.d_2(completion) else W3.e_2(completion, context)
            return block.invoke(receiver, wrapper)
        }

        @JvmStatic
        fun applyAlpha(original: y0.l_2, alpha: Float): y0.l_2 {
            // Exactly 1f returns the modifier untouched, so an opaque call adds nothing to the
            // chain.
            return if (alpha != 1.0f) {
                androidx.compose.ui.graphics.a_2.b(original, 0.0f, 0.0f, alpha, 0.0f, null, true, 126971)
            } else {
                original
            }
        }

        /**
         * Whether rect1 beats rect2 from source. rect1 must overlap source across the search axis
         * while rect2 does not; then it wins outright when source has not cleared rect2, and
         * otherwise, for 5 and 6, only if its gap is below max(1, span to rect2). Example,
         * direction 5: a span of 30 lets a gap of 10 win, while a gap of 40 loses.
         */
        @JvmStatic
        fun isBetterCandidate(source: D0.d_2, rect1: D0.d_2, rect2: D0.d_2, direction: Int): Boolean {
            if (!overlapsInDirection(direction, rect2, source) && overlapsInDirection(direction, rect1, source)) {
                when {
                    C0.b_2.a(direction, 3) -> if (!(source.a >= rect2.c)) return true
                    C0.b_2.a(direction, 4) -> if (!(source.c <= rect2.a)) return true
                    C0.b_2.a(direction, 5) -> if (!(source.b >= rect2.d)) return true
                    C0.b_2.a(direction, 6) -> if (!(source.d <= rect2.b)) return true
                    else -> error(FOCUS_2D_ONLY)
                }
                if (!C0.b_2.a(direction, 3) && !C0.b_2.a(direction, 4)) {
                    val distance =
                        when {
                            C0.b_2.a(direction, 3) -> source.a - rect1.c
                            C0.b_2.a(direction, 4) -> rect1.a - source.c
                            C0.b_2.a(direction, 5) -> source.b - rect1.d
                            C0.b_2.a(direction, 6) -> rect1.b - source.d
                            else -> error(FOCUS_2D_ONLY)
                        }
                    val gap = Math.max(0.0f, distance)
                    val span =
                        when {
                            C0.b_2.a(direction, 3) -> source.a - rect2.a
                            C0.b_2.a(direction, 4) -> rect2.c - source.c
                            C0.b_2.a(direction, 5) -> source.b - rect2.b
                            C0.b_2.a(direction, 6) -> rect2.d - source.d
                            else -> error(FOCUS_2D_ONLY)
                        }
                    // The floor of 1 lets a gap of 0 win even when span is 0 or negative.
                    if (!(gap < Math.max(1.0f, span))) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        /**
         * Tests overlap across the search axis with strict comparisons, so touching rectangles do
         * not overlap: rect.b 0, rect.d 10 against other.b 10, other.d 20 fails on 10 > 10.
         */
        @JvmStatic
        fun overlapsInDirection(direction: Int, rect: D0.d_2, other: D0.d_2): Boolean {
            if (C0.b_2.a(direction, 3) || C0.b_2.a(direction, 4)) {
                if (rect.d > other.b && rect.b < other.d) {
                    return true
                }
            } else {
                if (!C0.b_2.a(direction, 5) && !C0.b_2.a(direction, 6)) {
                    error(FOCUS_2D_ONLY)
                }
                if (rect.c > other.a && rect.a < other.c) {
                    return true
                }
            }
            return false
        }

        /**
         * Throws through check when the maximum read from constraints along the scroll axis, g for
         * vertical and h otherwise, is Int.MAX_VALUE.
         */
        @JvmStatic
        fun checkScrollableConstraints(constraints: Long, orientation: U.f0_2) {
            if (orientation == U.f0_2.Vertical) {
                check(n1.a_2.g(constraints) != Int.MAX_VALUE) {
                    "Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container."
                }
            } else {
                check(n1.a_2.h(constraints) != Int.MAX_VALUE) {
                    "Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container."
                }
            }
        }

        /** Collects the focusable children of [root], descending into children that cannot take focus themselves. */
        @JvmStatic
        fun collectFocusableNodes(root: T0.m_2, out: o0.f_2<C0.p_2>) {
            val self = (root as y0.k_2).a_4
            check(self.m) { "visitChildren called on an unattached node" }
            val stack = o0.f_2<y0.k_2>(arrayOfNulls(16))
            val firstChild = self.f
            if (firstChild == null) {
                T0.f_2.b(stack, self)
            } else {
                stack.c(firstChild)
            }
            while (stack.l()) {
                val top = stack.n(stack.c - 1)
                if ((top.d and 0x400) == 0) {
                    T0.f_2.b(stack, top)
                    continue
                }
                var node: y0.k_2? = top
                while (node != null) {
                    if ((node.c and 0x400) != 0) {
                        var branches: o0.f_2<y0.k_2>? = null
                        while (node != null) {
                            if (node is C0.p_2) {
                                // Nodes whose m is false are skipped, neither collected nor
                                // searched into.
                                if (node.m) {
                                    if (node.H0().a) {
                                        out.c(node)
                                    } else {
                                        collectFocusableNodes(node, out)
                                    }
                                }
                            } else if ((node.c and 0x400) != 0 && node is T0.n_2) {
                                // Same delegate walk as in searchChildren.
                                var delegate = node.o
                                var count = 0
                                while (delegate != null) {
                                    if ((delegate.c and 0x400) != 0) {
                                        count++
                                        if (count == 1) {
                                            node = delegate
                                        } else {
                                            if (branches == null) {
                                                branches = o0.f_2(arrayOfNulls(16))
                                            }
                                            if (node != null) {
                                                branches.c(node)
                                                node = null
                                            }
                                            branches.c(delegate)
                                        }
                                    }
                                    delegate = delegate.f
                                }
                                if (count == 1) {
                                    continue
                                }
                            }
                            node = T0.f_2.f(branches)
                        }
                        break
                    }
                    node = node.f
                }
            }
        }

        /**
         * Encodes content with the media type's own charset; with no charset in it, the text is
         * encoded with o4.a_2.a and the media type gets '; charset=utf-8' appended. A null
         * contentType gives a body with no media type.
         */
        @JvmStatic
        fun toRequestBody(content: String, contentType: O4.s_2?): O4.z_2 {
            var charset: Charset = o4.a_2.a
            var mediaType = contentType
            if (mediaType != null) {
                val resolved = mediaType.a(null)
                if (resolved == null) {
                    mediaType = T2.a_2.B("$mediaType; charset=utf-8")
                } else {
                    charset = resolved
                }
            }
            val bytes = content.toByteArray(charset)
            val size = bytes.size
            P4.b_2.c(bytes.size.toLong(), 0L, size.toLong())
            return O4.z_2(mediaType, size, bytes, 0)
        }

        @JvmStatic
        fun createUnintercepted(completion: V3.c_2<Any?>, block: f4.e_2<Any?, Any?, Any?>, receiver: Any?): V3.c_2<*> {
            // A block of type X3.a_2 builds its own continuation through create; any other is
            // wrapped, the wrapper again chosen by whether the context is V3.i.a.
            return if (block is X3.a_2) {
                block.create(receiver, completion)
            } else {
                val context = completion.context
                if (context === V3.i.a) W3.b_2(completion, block, receiver) else W3.c_2(completion, context, block, receiver)
            }
        }

        /**
         * Picks the best of focusables from source in direction, or null when none lies in that
         * direction; candidates failing W4.d_2.u are ignored. A candidate in direction replaces
         * the best when the best itself is not in direction, or when isBetterCandidate prefers it.
         * If the best is preferred the candidate is dropped, and only when neither wins does the
         * lower weighted distance decide, ties keeping the earlier one.
         */
        @JvmStatic
        fun findNextFocusCandidate(focusables: o0.f_2<C0.p_2>, source: D0.d_2, direction: Int): C0.p_2? {
            // Start with a rectangle just outside the source in the search direction.
            var bestRect = when {
                C0.b_2.a(direction, 3) -> {
                    source.e(source.c() + 1, 0f)
                }
                C0.b_2.a(direction, 4) -> {
                    source.e(-(source.c() + 1), 0f)
                }
                C0.b_2.a(direction, 5) -> {
                    source.e(0f, source.b() + 1)
                }
                C0.b_2.a(direction, 6) -> {
                    source.e(0f, -(source.b() + 1))
                }
                else -> error(FOCUS_2D_ONLY)
            }

            val count = focusables.c
            var best: C0.p_2? = null
            if (count > 0) {
                val items = focusables.a
                var index = 0
                do {
                    val candidate = items[index] as C0.p_2
                    if (W4.d_2.u(candidate)) {
                        val candidateRect = W4.d_2.p(candidate)
                        when {
                            !isInDirection(direction, candidateRect, source) -> Unit
                            !isInDirection(direction, bestRect, source) -> {
                                best = candidate
                                bestRect = candidateRect
                            }
                            isBetterCandidate(source, candidateRect, bestRect, direction) -> {
                                best = candidate
                                bestRect = candidateRect
                            }
                            isBetterCandidate(source, bestRect, candidateRect, direction) -> Unit
                            weightedFocusDistance(direction, source, candidateRect) < weightedFocusDistance(direction, source, bestRect) -> {
                                best = candidate
                                bestRect = candidateRect
                            }
                        }
                    }
                } while (++index < count)
            }

            return best
        }

        @JvmStatic
        fun searchFocusAmongSiblings(current: C0.p_2, direction: Int, block: f4.c_2<C0.p_2, Boolean>): Boolean {
            val siblings = o0.f_2<C0.p_2>(arrayOfNulls(16))

            collectFocusableNodes(current, siblings)
            // With at most one focusable there is nothing to rank: block gets that one, or the
            // result is false.
            if (siblings.c <= 1) {
                val first: C0.p_2? = if (siblings.k()) null else siblings.a[0]
                return if (first != null) block.invoke(first) else false
            }

            var searchDirection = direction
            // Direction 7 is searched as 4.
            if (C0.b_2.a(searchDirection, 7)) {
                searchDirection = 4
            }

            // The search starts from a zero-size rectangle at one corner of current's bounds: a
            // and b for 4 and 6, c and d for 3 and 5.
            val rect =
                when {
                    C0.b_2.a(searchDirection, 4) || C0.b_2.a(searchDirection, 6) -> {
                        val bounds = W4.d_2.p(current)
                        D0.d_2(bounds.a, bounds.b, bounds.a, bounds.b)
                    }
                    C0.b_2.a(searchDirection, 3) || C0.b_2.a(searchDirection, 5) -> {
                        val bounds = W4.d_2.p(current)
                        D0.d_2(bounds.c, bounds.d, bounds.c, bounds.d)
                    }
                    else -> {
                        error(FOCUS_2D_ONLY)
                    }
                }

            val next = findNextFocusCandidate(siblings, rect, searchDirection)
            return if (next != null) block.invoke(next) else false
        }

        @JvmStatic
        fun searchFocusRecursive(current: C0.p_2, focused: C0.p_2, direction: Int, block: C0.f_2): Boolean {
            // Children come first; only when they yield nothing does the search fall to M0.c_2.L
            // with a C0.r_2 built from the same arguments, a null result counting as false.
            if (searchChildren(current, focused, direction, block)) {
                return true
            }
            val result = M0.c_2.L(current, direction, C0.r_2(current, focused, direction, block, 1)) as Boolean?
            return result ?: false
        }

        @JvmStatic
        fun toIdentifier(source: N2.o_2): N2.j_2 {
            return N2.j_2(source.a, source.t)
        }

        /**
         * The path is built on the first call only; every later call returns the icon kept in
         * cachedArrowBack.
         */
        @JvmStatic
        fun getArrowBack(): I0.f_2 {
            val cached = cachedArrowBack
            if (cached != null) {
                return cached
            }
            val builder = I0.e_2("AutoMirrored.Filled.ArrowBack", 24.0f, 24.0f, 24.0f, 24.0f, 0L, 0, true, 96)
            val fill = E0.J_2(E0.r_2.b)
            val path = A.j0_2(1)
            path.n(20.0f, 11.0f)
            path.j(7.83f)
            path.m(5.59f, -5.59f)
            path.l(12.0f, 4.0f)
            path.m(-8.0f, 8.0f)
            path.m(8.0f, 8.0f)
            path.m(1.41f, -1.41f)
            path.l(7.83f, 13.0f)
            path.j(20.0f)
            path.r(-2.0f)
            path.e()
            I0.e_2.a(builder, path.a, fill)
            val icon = builder.b()
            cachedArrowBack = icon
            return icon
        }

        /**
         * Halves both values packed in size and packs them again: 100 and 40 give 50 and 20.
         */
        @JvmStatic
        fun sizeCenter(size: Long): Long {
            return S3.D_2.g(D0.f_2.d(size) / 2.0f, D0.f_2.b(size) / 2.0f)
        }

        /**
         * For non-empty text, an offset whose line matches that of offset-1 (when not at the
         * start) or offset+1 (when not at the end) goes to layout.a; any other offset, and every
         * offset in empty text, goes to layout.n.
         */
        @JvmStatic
        fun resolveTextDirection(layout: b1.v_2, offset: Int): m1.f_2 {
            if (layout.a.a.length != 0) {
                val line = layout.g(offset)
                if (offset != 0 && line == layout.g(offset - 1) ||
                    offset != layout.a.a.a.length && line == layout.g(offset + 1)
                ) {
                    return layout.a(offset)
                }
            }
            return layout.n(offset)
        }
    }
}
