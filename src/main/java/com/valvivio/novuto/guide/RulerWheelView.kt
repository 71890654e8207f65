/*
 * Draws a horizontal ruler with one tick per integer value and a fixed indicator at the centre,
 * letting the user drag to pick a value in [minValue, maxValue]. The single position field
 * scrollOffset is the ruler coordinate of the view's left edge, where minValue sits at 0, so the
 * value under the centre is minValue + (width/2 + scrollOffset) / tickSpacing. Dragging moves and
 * clamps that offset, release snaps it to a whole value, and the listener fires whenever the
 * rounded value changes. The starting offset is derived once from initialValue on the first
 * non-zero size.
 */
package com.valvivio.novuto.guide

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class RulerWheelView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs, 0) {

    private val topMargin = dp(35f)
    private val longTickLength = dp(60f)
    private val mediumTickLength = dp(50f)
    private val shortTickLength = dp(35f)
    private val indicatorLineExtra = dp(0f)
    private val indicatorCircleRadius = dp(3.75f)
    private val indicatorBottomOffset = dp(12f)
    /**
     * Each integer value takes this many pixels of ruler.
     */
    val tickSpacing = dp(10f)
    private val numberBelowTickExtra = dp(36f)
    private val indicatorCircleHeight = dp(124f)

    var minValue = 0
    var maxValue = 100
    /**
     * Written only by updateFromScroll; assigning it directly neither moves the ruler nor calls
     * the listener.
     */
    var currentValue = 0

    private val majorTickColor = Color.parseColor("#0068ff")
    private val mediumTickColor = Color.parseColor("#222222")
    private val minorTickColor = Color.parseColor("#888888")
    private val textColor = Color.parseColor("#222222")
    private val indicatorColor = Color.parseColor("#0068ff")

    private val majorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = majorTickColor
        strokeWidth = dp(2f)
    }

    private val mediumTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mediumTickColor
        strokeWidth = dp(1.5f)
    }

    private val minorTickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = minorTickColor
        strokeWidth = dp(1f)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics
        )
        textAlign = Paint.Align.CENTER
    }

    private val indicatorLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = indicatorColor
        strokeWidth = dp(3.75f)
    }

    private val indicatorCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = indicatorColor
    }

    var scrollOffset = 0f
    private var lastTouchX = 0f
    private var isDragging = false
    private var onValueChangeListener: ((Int) -> Any?)? = null
    /**
     * Read only in the first onSizeChanged with a non-zero width, so it must be set before the
     * view is first laid out.
     */
    var initialValue = 0
    private val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var isInitialized = false

    private fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun updateFromScroll() {
        val centerX = width / 2f
        // Example: width 1080, tickSpacing 30, minValue 0, scrollOffset 960 gives (540 + 960) / 30
        // = 50.
        val offsetValue = minValue + (centerX + scrollOffset) / tickSpacing
        val newValue = offsetValue.roundToInt().coerceIn(minValue, maxValue)
        if (newValue != currentValue) {
            currentValue = newValue
            // The listener is called only on a change of the rounded value, not on every pixel of
            // movement.
            onValueChangeListener?.invoke(newValue)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        val startFloatValue = minValue + (scrollOffset + centerX) / tickSpacing
        // Half the width plus two ticks of margin, in pixels; at width 1080 and spacing 30 that is
        // 600, or 20 values each side of the centre.
        val visibleTicks = 2f * tickSpacing + width / 2f
        val startVisible = (startFloatValue - visibleTicks / tickSpacing).toInt() - 1
        val endVisible = (startFloatValue + visibleTicks / tickSpacing).toInt() + 1
        val range = 10

        // Ticks up to ten values beyond either end are still drawn, so the ruler keeps going past
        // the ends when an end value is centred.
        val startValue = max(startVisible, minValue - range)
        val endValue = min(endVisible, maxValue + range)

        val baseTickY = centerY - topMargin

        for (value in startValue..endValue) {
            // Places each value relative to the fractional centre value, so ticks slide smoothly
            // between whole positions.
            val x = centerX + (value - startFloatValue) * tickSpacing
            if (x < -tickSpacing || x > width + tickSpacing) continue

            // Multiples of 10 get a long tick with a label, other multiples of 5 a medium tick,
            // and all other values a short one.
            when {
                value % 10 == 0 -> {
                    val tickBottom = baseTickY + longTickLength
                    canvas.drawLine(x, baseTickY, x, tickBottom, majorTickPaint)
                    canvas.drawText(
                        value.toString(), x, tickBottom + numberBelowTickExtra, textPaint
                    )
                }

                value % 5 == 0 -> {
                    val tickBottom = baseTickY + mediumTickLength
                    canvas.drawLine(x, baseTickY, x, tickBottom, mediumTickPaint)
                }

                else -> {
                    val tickBottom = baseTickY + shortTickLength
                    canvas.drawLine(x, baseTickY, x, tickBottom, minorTickPaint)
                }
            }
        }

        // สีน้ำเงิน: เส้น + วงกลม
        val indicatorTop =
            centerY + indicatorBottomOffset - indicatorCircleHeight / 2f
        val indicatorBottom =
            centerY + indicatorBottomOffset - indicatorLineExtra + indicatorCircleHeight / 2f

        // The line stops one radius short of each dot centre so it meets the dots rather than
        // running through them.
        canvas.drawLine(
            centerX,
            indicatorTop + indicatorCircleRadius,
            centerX,
            indicatorBottom - indicatorCircleRadius,
            indicatorLinePaint
        )

        canvas.drawCircle(centerX, indicatorTop, indicatorCircleRadius, indicatorCirclePaint)
        canvas.drawCircle(centerX, indicatorBottom, indicatorCircleRadius, indicatorCirclePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (!isInitialized && w > 0) {
            // Puts initialValue under the centre: initialValue 60, minValue 30, spacing 30, width
            // 1080 gives 900 − 540 = 360. currentValue and the listener are left untouched here.
            scrollOffset = (initialValue - minValue) * tickSpacing - width / 2f
            isInitialized = true
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.x
                isDragging = false
                // Keeps a scrolling parent from taking over the horizontal drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - lastTouchX
                // Until the slop is passed, lastTouchX stays at the down position, so dx measures
                // total travel rather than per-event motion.
                if (!isDragging && abs(dx) > scaledTouchSlop) {
                    isDragging = true
                }
                if (isDragging) {
                    // Moving the finger right lowers the offset, bringing smaller values to the
                    // centre.
                    scrollOffset -= dx
                    val maxOffset = (maxValue - minValue) * tickSpacing - width / 2f
                    val minOffset = -width / 2f
                    // The bounds keep the centre between minValue (offset −width/2) and maxValue.
                    scrollOffset = scrollOffset.coerceIn(minOffset, maxOffset)
                    lastTouchX = event.x
                    updateFromScroll()
                    invalidate()
                }
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    val ratio = (scrollOffset + width / 2f) / tickSpacing
                    val roundedValue = (minValue + ratio).roundToInt()
                    // Snaps to the nearest whole value: a centre at 50.6 becomes 51, with the
                    // offset set so 51 sits exactly under the centre.
                    scrollOffset = (roundedValue - minValue) * tickSpacing - width / 2f

                    val maxOffset = (maxValue - minValue) * tickSpacing - width / 2f
                    val minOffset = -width / 2f
                    scrollOffset = scrollOffset.coerceIn(minOffset, maxOffset)

                    updateFromScroll()
                    invalidate()
                    isDragging = false
                }
                // Runs for taps as well as drags, so the parent regains touch handling after every
                // gesture.
                parent?.requestDisallowInterceptTouchEvent(false)
                true
            }

            else -> super.onTouchEvent(event)
        }
    }

    /**
     * Replaces any earlier listener; whatever the lambda returns is ignored.
     */
    fun setOnValueChangeListener(listener: (Int) -> Any?) {
        onValueChangeListener = listener
    }
}
