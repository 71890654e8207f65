/*
 * Adds an invisible, non-interactive 48 dp square view that hands its window token to
 * SheetController on attach and may tear down the sheet on detach. On attach, a changed token
 * triggers rebind, which drops the current panel, while a first or unchanged token is just stored;
 * a ViewRunnable is then posted. On detach, the sheet is reset only if the overlay controller
 * reports that it cleared its root container for this view.
 */
package app.ride4

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.tasks.ViewRunnable


/**
 * Невидимый якорь размером 48 dp: передаёт windowToken в SheetController
 * и при отсоединении очищает оверлей.
 */
@SuppressLint("ViewConstructor")
class RideStatsHandleView(context: Context) : FrameLayout(context, null, 0) {

    private val density = context.resources.displayMetrics.density

    /**
     * All three are resolved at construction, which throws if RideStatsRuntime.dependencies is null.
     */
    private val sheetController = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }.controller; private val holder = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }.holder; private val overlayController = checkNotNull(RideStatsRuntime.dependencies) { "RideStatsRuntime not installed; see App.onCreate" }.overlayController

    init {
        val size = (48 * density).toInt()
        layoutParams = ViewGroup.LayoutParams(size, size)
        minimumWidth = size
        minimumHeight = size
        // Собственного содержимого не рисуем.
        setWillNotDraw(true)
        visibility = VISIBLE
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private val logTag = "RideStatsHandleView"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A null token leaves the controller's stored token as it was.
        val token = windowToken
        // Если токен окна сменился — сбрасываем панель, иначе просто запоминаем токен.
        if (token != null) {
            val prev = sheetController.windowToken
            if (prev != null && prev != token) {
                sheetController.rebind(token)
            } else {
                sheetController.windowToken = token
            }
        }
        post(ViewRunnable(this, 23))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred size is 48 dp in each direction, and resolveSize returns the parent's size
        // under an EXACTLY spec or the smaller of the two under AT_MOST.
        setMeasuredDimension(
            View.resolveSize((48 * density).toInt(), widthMeasureSpec),
            View.resolveSize((48 * density).toInt(), heightMeasureSpec),
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (overlayController.clearRootContainer(this)) sheetController.reset()
    }

}
