/*
 * Shows a full-width 44 dp strip with a small rounded grey bar in its centre, and turns an upward
 * swipe on it into a sheet expand. Its controller and holder come from
 * RideStatsRuntime.dependencies when it is constructed. Touch handling records the down position
 * and keeps the parent from intercepting while the gesture is live. On release it calls expand
 * only if the upward travel is larger than both the touch slop and the sideways travel.
 */
package app.ride4

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.abs

@SuppressLint("ViewConstructor")
class DragHandleView(context: Context) : FrameLayout(context, null, 0) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val sheetController: SheetController
    private val holder: RideStatsHolder

    init {
        val density = context.resources.displayMetrics.density
        // Throws if RideStatsRuntime.dependencies is null, so this view must not be constructed before the deps
        // are installed.
        sheetController = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }.controller
        holder = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }.holder

        // The strip is 44 dp tall, so at density 2.0 it is 88 px.
        val h = (44 * density).toInt()
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h, Gravity.CENTER_HORIZONTAL)
        setPadding(0, 0, 0, 0)
        isClickable = false
        isFocusable = false

        val bar = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 2f * density
                setColor(Color.parseColor("#D1D1D6"))
            }
            layoutParams = FrameLayout.LayoutParams(
                (36 * density).toInt(), (4 * density).toInt(),
                Gravity.CENTER,
            )
        }
        addView(bar)
    }

    private var downX = 0f
    private var downY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Свайп вверх длиннее touch slop раскрывает шторку.
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used, so the measured travel does not depend on where
                // this view sits in its parent.
                downX = event.rawX; downY = event.rawY
                // Claiming the gesture on down keeps a scrolling parent from taking it before the
                // swipe direction is known.
                parent?.requestDisallowInterceptTouchEvent(true)
                true
            }
            MotionEvent.ACTION_UP -> {
                // This is positive when the finger moved up, since screen y grows downward; for
                // example, down at 900 and up at 850 gives 50 px.
                val upDY = downY - event.rawY
                val dx = abs(event.rawX - downX)
                // With a slop of 16 px, upDY 50 and dx 20 give true and expand the sheet, while
                // upDY 50 and dx 60 give false, so a mostly sideways drag is not consumed.
                val isHorizontalFirst = upDY > touchSlop && upDY > dx
                parent?.requestDisallowInterceptTouchEvent(false)
                if (isHorizontalFirst) {
                    sheetController.expand(holder)
                    true
                } else false
            }
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                false
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = downY - event.rawY
                val dx = abs(event.rawX - downX)
                // The disallow flag is set again once the drag is clearly upward, and MOVE always
                // returns true so that this view keeps receiving the gesture.
                if (dy > touchSlop && dy > dx) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

}
