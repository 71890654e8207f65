/*
 * Tracks a bottom sheet through SheetState values, and builds or reuses the RideStatsPanel held by
 * the overlay's hostFrame. expand lifts the host to the front of its parent, hides the handle
 * view, and either reuses a panel already in the host or attaches a new 344 dp bottom-aligned one.
 * It then marks the sheet EXPANDING and posts a DispatchTask. reset and rebind both drop the
 * cached panel and return to COLLAPSED, and reset also clears the overlay panel and forgets the
 * token. generation is bumped by reset, rebind and every animateTranslation.
 */
package app.ride4

import android.content.Context
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.view.animation.DecelerateInterpolator
import app.tasks.AnimationEndListener
import app.tasks.DispatchTask

/**
 * Управление состояниями шторки со статистикой заезда.
 * Создаёт RideStatsPanel внутри hostFrame оверлея (или переиспользует уже добавленную) и показывает её.
 */
class SheetController(appCtx: Context, val overlayController: OverlayController) {

    private val density = appCtx.resources.displayMetrics.density
    var sheetView: RideStatsPanel? = null
    /**
     * Volatile, so a state written on one thread is seen by readers on other threads.
     */
    @Volatile var state: SheetState = SheetState.COLLAPSED
    var generation: Long = 0
    // Token окна, к которому привязан handle view; при смене токена панель сбрасывается.
    var windowToken: IBinder? = null

    fun expand(holder: RideStatsHolder) {
        // Calls made while the sheet is opening or open return at once, so a second swipe neither
        // adds a second panel nor restarts the open.
        if (state == SheetState.EXPANDED || state == SheetState.EXPANDING) return
        if (sheetView == null) {
            var container: RideStatsPanel? = null
            with(overlayController) {
                // Поднимаем host над соседями в родительском ViewGroup; панель
                // добавляется внутрь hostFrame.
                hostFrame?.let { host ->
                    var parentGroup: ViewGroup? = null
                    var p: android.view.ViewParent? = host.parent
                    if (p is ViewGroup) parentGroup = p
                    parentGroup?.let { c ->
                        host.bringToFront()
                        c.bringChildToFront(host)
                        c.invalidate()
                    }
                    handleView?.visibility = View.GONE
                    val existing = panelView
                    // The cached panelView is reused only while it is still a direct child of this
                    // host; otherwise the old one is cleared and a new one is built.
                    if (existing != null && existing.parent === host) {
                        container = existing
                        existing.visibility = View.VISIBLE
                        existing.bringToFront()
                    } else {
                        clearPanel(false)
                        container = RideStatsPanel(host.context, holder).also { panel ->
                            val density = host.resources.displayMetrics.density
                            // At density 3.0 the panel is 1032 px tall, with 36 px side margins.
                            val h = (344 * density).toInt()
                            val lp = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                            ).apply {
                                leftMargin = (12 * density).toInt()
                                rightMargin = (12 * density).toInt()
                                bottomMargin = 0
                            }
                            panel.layoutParams = lp
                            host.addView(panel)
                        }.also {
                            panelView = it
                            it.bringToFront()
                        }
                    }
                }
            }
            // With no hostFrame nothing is built, so expand leaves the sheet COLLAPSED and returns
            // without posting anything.
            if (container == null) { state = SheetState.COLLAPSED; return }
            sheetView = container
        }
        val view = sheetView ?: return
        // A reopened sheet hides the handle that its collapse showed, as the first open does.
        overlayController.handleView?.visibility = View.GONE
        state = SheetState.EXPANDING
        view.visibility = View.VISIBLE
        view.post(DispatchTask(22, this@SheetController, view))
    }

    fun reset() {
        // After this bump, every end listener created earlier holds an older generation value than
        // the controller does.
        generation++
        sheetView?.animate()?.cancel()
        overlayController.clearPanel(false)
        sheetView = null
        state = SheetState.COLLAPSED
        windowToken = null
    }

    /**
     * Сбрасывает текущую панель и запоминает новый windowToken;
     * панель пересоздаётся при следующем expand().
     */
    fun rebind(newToken: IBinder) {
        // Unlike reset, this does not clear the overlay's panel, so the next expand can find it in
        // panelView and reuse it if it is still in the host.
        generation++
        sheetView?.animate()?.cancel()
        sheetView = null
        state = SheetState.COLLAPSED
        windowToken = newToken
    }

    fun animateTranslation(v: View, to: Float, action: (() -> Any?)?) {
        // This is a pre-increment, so the listener gets the new value; for example, 4 becomes 5
        // and 5 is captured.
        val gen = ++generation
        // Cancelling first stops any running translation, so the new one starts from the current
        // position.
        v.animate().cancel()
        v.animate().run {
            translationY(to)
            setDuration(220)
            setInterpolator(DecelerateInterpolator())
            withEndAction(AnimationEndListener(gen, this@SheetController, action))
            start()
        }
    }
}
