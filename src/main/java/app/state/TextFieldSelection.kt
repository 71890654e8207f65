/*
 * Takes a snapshot of text and selection from textState and computes new cursor offsets for line,
 * word, vertical and page movement. Selection is a packed Long: the code reads its low 32 bits as
 * the cursor offset and the high 32 bits of initialSelection as the other end. Each move method
 * that calls setSelection clears horizontalState.a first, while verticalMoveOffset fills it once
 * and reuses it, so repeated vertical moves keep one x. The starting offset is usually reported to
 * offsetMapping.anchor and the result to offsetMapping.commit.
 */
package app.state

import app.draw.TextRect
import app.text.CardTone
import app.text.SelectionRange
import app.text.TextSegment
import app.view.OffsetTracker

/**
 * 输入框内容与选区的快照，提供光标与选区的移动操作。
 *
 *[text]：文本模型；
 *[selection]：当前选区（可变）；
 *[initialText]：构造时的文本；
 *[initialSelection]：构造时的选区。
 */
class TextFieldSelection(
    val textState: h1.s_2,
    val offsetMapping: OffsetTracker,
    val layoutResult: CardTone?,
    val horizontalState: app.state.P_2
) {
    val text = textState.a
    val initialText = text
    /**
     * selection is the only field that changes after construction; initialSelection keeps the
     * constructor value for resetSelectionAll.
     */
    var selection = textState.b
    val initialSelection = selection
    /**
     * This is null when layoutResult or its layout is null; every offset method built on it then
     * returns null without touching offsetMapping.
     */
    val layout = layoutResult?.layout

    /**
     * 选区折叠时由 [create] 生成单个编辑命令（为 null 时返回 null）；
     * 否则返回 [TextSegment] 与落在选区一端的 [SelectionRange]。
     */
    fun getPathsForSelection(create: (TextFieldSelection) -> h1.j_2?): List<Any>? = when {
        // When b1.x_2.b(selection) holds, the result is null if create returns null, or else a
        // one-element list. Otherwise it is an empty TextSegment at 0 plus a collapsed
        // SelectionRange at b1.x_2.e(selection).
        b1.x_2.b(selection) ->
            create(this)?.let { listOf(it) }

        else ->
            listOf(
                TextSegment("", 0),
                SelectionRange(b1.x_2.e(selection), b1.x_2.e(selection))
            )
    }

    /**
     * 所在行的行首偏移；无排版结果时为 null。
     */
    fun lineStartOffset(): Int? = layout?.let {
        // Line start is measured from b1.x_2.e(selection), whereas lineEndOffset starts from
        // b1.x_2.d(selection).
        val currentPosition = b1.x_2.e(selection)
        offsetMapping.anchor(currentPosition)
        val currentLine = it.g(currentPosition)
        val startOfLine = it.k(currentLine)
        offsetMapping.commit(startOfLine)
        startOfLine
    }

    /**
     * 所在行的行末偏移；无排版结果时为 null。
     */
    fun lineEndOffset(): Int? = layout?.let {
        val currentPosition = b1.x_2.d(selection)
        offsetMapping.anchor(currentPosition)
        val currentLine = it.g(currentPosition)
        val endOfLine = it.f(currentLine, true)
        offsetMapping.commit(endOfLine)
        endOfLine
    }

    /*** 下一个单词边界的偏移 */
    fun nextWordOffset(): Int? = layout?.let {
        // Scans forward from the cursor. Each query position is clamped to the last index, and the
        // low 32 bits of it.o are taken as the next word end. Example: rangeInfo
        // 0x0000000300000005 gives 5, so from position 2 it commits and returns 5. Empty text
        // returns 0 at once.
        var position = getCursorOffset()
        while (true) {
            // Reaching the end returns the text length without calling commit.
            if (position >= initialText.a.length) {
                position = initialText.a.length
                break
            } else {
                val rangeInfo = it.o(position.coerceAtMost(text.a.length - 1))
                val nextWordEnd = (rangeInfo and 0xffffffffL).toInt()
                if (nextWordEnd > position) {
                    offsetMapping.commit(nextWordEnd)
                    position = nextWordEnd
                    break
                }
                // 边界未前进，继续向后查找
                position++
            }
        }
        position
    }

    /*** 上一个单词边界的偏移 */
    fun previousWordOffset(): Int? = layout?.let {
        // Mirrors nextWordOffset, but uses the high 32 bits (3 in the example 0x0000000300000005)
        // and steps backward. Reaching 0 returns 0 with no commit.
        var position = getCursorOffset()
        while (true) {
            if (position <= 0) {
                position = 0
                break
            } else {
                val rangeInfo = it.o(position.coerceAtMost(text.a.length - 1))
                val startLastWord = (rangeInfo shr 32).toInt()
                if (startLastWord < position) {
                    offsetMapping.commit(startLastWord)
                    position = startLastWord
                    break
                }
                position--
            }
        }
        position
    }

    /*** 判断当前光标处文本排版方向是否不是从右到左。 */
    fun isLtrAtCursor(): Boolean =
        layout?.n(getCursorOffset()) != m1.f_2.Rtl

    /*** 上下移动 [lineCount] 行后的偏移，保持记录的水平位置。 */
    fun verticalMoveOffset(layoutResult: b1.v_2, lineCount: Int): Int {
        val currentPosition = getCursorOffset()
        // The x is fetched from layoutResult.c only when horizontalState.a is empty, so
        // consecutive vertical moves reuse the first cursor x.
        val cursorX = horizontalState.run {
            if (a == null) {
                a = layoutResult.c(currentPosition).left
            }
            a!!.toFloat()
        }
        val newLine = layoutResult.g(currentPosition) + lineCount
        // Moving above the first line or past layoutResult.b.f lines returns 0 or the text length
        // directly, skipping commit.
        if (newLine < 0) return 0
        if (newLine >= layoutResult.b.f) return text.a.length

        // The query point's y is one unit less than layoutResult.e(newLine).
        val yPosition = (layoutResult.e(newLine) - 1f)
        val xPosition = when {
            // If the remembered x lies beyond layoutResult.j (LTR) or at or before layoutResult.i
            // (otherwise), the target is layoutResult.f(newLine, true), returned without commit.
            isLtrAtCursor() && cursorX >= layoutResult.j(newLine) -> {
                return layoutResult.f(newLine, true)
            }

            !isLtrAtCursor() && cursorX <= layoutResult.i(newLine) ->
                return layoutResult.f(newLine, true)

            else -> cursorX
        }

        val newPosition = layoutResult.m(
            S3.D_2.g(
                xPosition,
                yPosition
            )
        )
        offsetMapping.commit(newPosition)
        return newPosition

    }

    /*** 按可见区域高度的 [delta] 倍纵向移动光标后的偏移 */
    fun offsetForPixelDelta(
        data: CardTone,
        delta: Int
    ): Int {
        val startPath = data.startPath
        // Uses TextRect.EMPTY when either path is null, so the computed height then comes from an
        // empty rectangle.
        val screenOffset = if (startPath != null) {
            data.endPath?.s(startPath, true) ?: TextRect.EMPTY
        } else {
            TextRect.EMPTY
        }
        // Reads textState.b, the constructor selection, not the current selection field.
        val currentPosition = (textState.b and 0xffffffffL).toInt()
        offsetMapping.anchor(currentPosition)
        // 光标所在位置的矩形
        val currentCursorRect = data.layout.c(currentPosition)
        // 可见区域高度
        val height = D0.f_2.b(a.a_2.b(screenOffset.width(), screenOffset.height()))
        // 目标纵坐标
        val newY = height * delta + currentCursorRect.top
        // 目标位置对应的字符偏移
        val newOffset =
            data.layout.m(
                S3.D_2.g(
                    currentCursorRect.left,
                    newY
                )
            )
        offsetMapping.commit(newOffset)
        return newOffset
    }

    /*** 按排版方向在单词间移动光标 */
    fun resetSelection() {
        // In LTR text this uses e0.T_2.q, otherwise e0.T_2.n; moveWordLeft uses the opposite
        // pairing. A result of -1 leaves selection unchanged.
        horizontalState.a = null
        when {
            text.a.isNotEmpty() -> {
                if (isLtrAtCursor()) {
                    horizontalState.a = null
                    if (text.a.isNotEmpty()) {
                        val target = text.a
                        val tag = (selection and 0xffffffffL).toInt()
                        val rtl = e0.T_2.q(tag, target)
                        if (rtl != -1) {
                            setSelection(rtl, rtl)
                        }
                    }
                } else {
                    horizontalState.a = null
                    if (text.a.isNotEmpty()) {
                        val target = text.a
                        val tag = (selection and 0xffffffffL).toInt()
                        val ltr = e0.T_2.n(tag, target)
                        if (ltr != -1) {
                            setSelection(ltr, ltr)
                        }
                    }
                }
            }
        }
    }

    /*** 将光标移到下一个单词边界 */
    fun moveToNextWord() {
        horizontalState.a = null
        if (text.a.isNotEmpty()) {
            // If the lookup returns the start point itself and that is not the text end, it
            // retries one position later. Example: at 4 in a 10-character text, a result of 4
            // leads to a lookup from 5.
            val nextWord = e0.T_2.o(b1.x_2.d(selection), text.a)
            val moveTo = if (nextWord == b1.x_2.d(selection) && nextWord != text.a.length) {
                // 边界未前进时从下一个位置重新查找
                e0.T_2.o(b1.x_2.d(selection) + 1, text.a)
            } else {
                nextWord
            }
            setSelection(moveTo, moveTo)
        }
    }

    /*** 将光标移到上一个单词边界 */
    fun moveToPreviousWord() {
        horizontalState.a = null
        if (text.a.isNotEmpty()) {
            // Mirrors moveToNextWord: a result equal to the start point, other than 0, triggers a
            // retry one position earlier.
            val previousWord = e0.T_2.p(b1.x_2.e(selection), text.a)
            val moveTo = if (
                previousWord == b1.x_2.e(selection) &&
                previousWord != 0
            ) {
                // 边界未后退时从前一个位置重新查找
                e0.T_2.p(b1.x_2.e(selection) - 1, text.a)
            } else {
                previousWord
            }
            setSelection(moveTo, moveTo)
        }
    }

    /*** 按排版方向在单词间移动光标（与 [resetSelection] 方向相反）。 */
    fun moveWordLeft() {
        horizontalState.a = null
        when {
            text.a.isNotEmpty() -> {
                if (isLtrAtCursor()) {
                    horizontalState.a = null
                    if (text.a.isNotEmpty()) {
                        val target = text.a
                        val tag = (selection and 0xffffffffL).toInt()
                        val ltr = e0.T_2.n(tag, target)
                        if (ltr != -1) {
                            setSelection(ltr, ltr)
                        }
                    }
                } else {
                    horizontalState.a = null
                    if (text.a.isNotEmpty()) {
                        val target = text.a
                        val tag = (selection and 0xffffffffL).toInt()
                        val rtl = e0.T_2.q(tag, target)
                        if (rtl != -1) {

                            setSelection(rtl, rtl)
                        }
                    }
                }
            }
        }
    }

    /*** 将光标移到行首 */
    fun moveToLineStart() {
        horizontalState.a = null
        when {
            text.a.isNotEmpty() -> {
                // A null offset (no layout) leaves selection unchanged.
                val line = lineStartOffset()

                when (line) {
                    null -> null
                    else -> {
                        val value = line
                        setSelection(value, value)
                    }
                }
            }
        }
    }

    /*** 将光标移到行末 */
    fun moveToLineEnd() {
        horizontalState.a = null
        when {
            text.a.isNotEmpty() -> {
                // A null offset (no layout) leaves selection unchanged.
                val line = lineEndOffset()

                when (line) {
                    null -> null
                    else -> {
                        val value = line
                        setSelection(value, value)
                    }
                }
            }
        }
    }

    /** 以初始选区的高 32 位偏移与当前选区的低 32 位偏移组成新选区 */
    fun resetSelectionAll() {
        // Example: initialSelection high half 2 and current low half 7 give S3.D_2.h(2, 7). Empty
        // text leaves selection as is, and horizontalState is not cleared here.
        when {
            text.a.isNotEmpty() ->
                selection =
                    S3.D_2.h(
                        (initialSelection shr 32).toInt(),
                        (selection and 0xffffffffL).toInt()
                    )
        }
    }

    /** 设置选择 */
    fun setSelection(start: Int, end: Int) {
        // Only repacks selection; callers clear horizontalState.a themselves.
        this.selection = S3.D_2.h(start, end)
    }

    /** 获取光标偏移量（选区低 32 位），并同步更新偏移映射 */
    fun getCursorOffset(): Int {
        // Every call re-anchors offsetMapping, including calls made indirectly through
        // isLtrAtCursor.
        val offset = (selection and 0xffffffffL).toInt()
        offsetMapping.anchor(offset)
        return offset
    }
}
