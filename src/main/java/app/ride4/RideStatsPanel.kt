/*
 * Builds the bottom-sheet stats panel in code: a grab bar with two icon buttons, a chart, three
 * stat columns and a pause button. The sheet controller comes from RideStatsRuntime, so
 * construction fails unless that runtime is installed. While the panel is attached it collects
 * holder.stats on the main thread and passes each value to RideStatsUpdater. Detaching cancels
 * that collection. Vertical drags move the panel's translationY between open (0) and its own
 * height. On release, the shared SheetController animates the panel open or closed, judged by
 * fling velocity or position.
 */
package app.ride4

import app.ride2.RideLockedJob
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.injection.ClickHandler
import app.ride.DispatchLambda
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 代码创建的 RideStatsPanel
 */
class RideStatsPanel(context: Context, private val holder: RideStatsHolder) : LinearLayout(context) {
    private val controller: SheetController
    /**
     * Main-thread scope. The SupervisorJob keeps a failing child (a toggle or the collector) from
     * cancelling the others. Detaching cancels only its children, so the scope still works on a
     * later attach.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var collectJob: Job? = null

    /**
     * Per-gesture drag state: raw Y at touch-down, translation at touch-down, and whether the move
     * has passed the touch slop.
     */
    private var touchDownY = 0f
    private var startTranslationY = 0f
    private var dragging = false
    /**
     * Distance in pixels a move must exceed before it counts as a drag.
     */
    private val touchSlop: Int = android.view.ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Speed in pixels per second beyond which a release counts as a fling.
     */
    private val minFlingVelocity: Float =
        android.view.ViewConfiguration.get(context).scaledMinimumFlingVelocity.toFloat()
    /**
     * Obtained on the first touch-down and cleared and reused for later gestures.
     */
    private var velocityTracker: android.view.VelocityTracker? = null

    /**
     * JvmField exposes these views as plain fields without getters.
     */
    @JvmField val distanceText: TextView
    @JvmField val durationText: TextView
    @JvmField val caloriesText: TextView
    @JvmField val chartView: RideChartView
    @JvmField val pauseButton: ImageButton
    private val density: Float

    /**
     * Fully qualified name of an activity whose static isInForeground flag isRideActive reads by
     * reflection.
     */
    internal val activityClassName = "com.valvivio.novuto.dashboard.RidingDataV2Activity"

    /**
     * Throws IllegalStateException if RideStatsRuntime.dependencies is not set before the panel is
     * built.
     */
    init {
        // Only the SheetController is taken from the runtime; the holder arrives through the
        // constructor.
        val runtime = RideStatsRuntime.dependencies
            ?: throw IllegalStateException("RideStatsRuntime not installed; see App.onCreate")
        this.controller = runtime.controller
        this.density = context.resources.displayMetrics.density

        orientation = VERTICAL
        
        // 样式：顶部圆角、背景色
        val panelBackground = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top corners are rounded, by 24 dp.
            cornerRadii = floatArrayOf(
                24f * density, 24f * density,
                24f * density, 24f * density,
                0f, 0f, 0f, 0f
            )
            setColor(Color.parseColor("#F6F6F6"))
        }
        background = panelBackground
        // Padding in dp: 20 on the left and right, 12 on top and 16 at the bottom.
        setPadding((20 * density).toInt(), (12 * density).toInt(), (20 * density).toInt(), (16 * density).toInt())
        elevation = 16 * density

        // 1. 顶部把手 & 图标区块
        val topRow = FrameLayout(context).apply {
            // A 56 dp row that holds the grab bar at the top centre and one icon at each side.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (56 * density).toInt()
            ).apply { bottomMargin = (8 * density).toInt() }
        }
        
        // 把手本体
        topRow.addView(View(topRow.context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 2 * density
                setColor(Color.parseColor("#D1D1D6"))
            }
            layoutParams = FrameLayout.LayoutParams(
                (36 * density).toInt(),
                (4 * density).toInt(),
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ).apply { topMargin = (2 * density).toInt() }
        })

        // The left icon gets no action, so it is not clickable. The right icon runs its
        // DispatchLambda when tapped.
        topRow.addView(createIconButton("cycling_team", Gravity.START, null))
        topRow.addView(createIconButton("cycling_state", Gravity.END, DispatchLambda(this, 22)))
        addView(topRow)

        // 2. 图表区
        chartView = RideChartView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (120 * density).toInt()
            )
        }
        addView(chartView)

        // 3. 核心数据区
        val statsRow1 = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (8 * density).toInt() }
        }
        // Each call adds a column with weight 1 to the row and returns that column's value
        // TextView, so the three columns share the width equally.
        distanceText = addStatColumn(statsRow1, "0.0", "总里程", "km")
        // With an empty unit, the unit line stays INVISIBLE but keeps its space, so this value
        // lines up with the other columns.
        durationText = addStatColumn(statsRow1, "00:00", "骑行时长", "")
        caloriesText = addStatColumn(statsRow1, "0", "消耗热量", "kcal")
        addView(statsRow1)

        // 6. 操作按钮区 (播放/暂停)
        val statsRow2 = LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (12 * density).toInt() }
        }
        
        // 开始按钮（未添加到布局）
        val stopButton = TextView(context).apply {
            text = "▶"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#08C388"))
            }
            layoutParams = LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt()).apply {
                rightMargin = (20 * density).toInt()
            }
            isClickable = true
            setOnClickListener(ClickHandler(5, this@RideStatsPanel, context))
        }

        // 暂停按钮
        pauseButton = ImageButton(context).apply {
            setImageResource(android.R.drawable.ic_media_pause)
            contentDescription = "Pause ride"
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setPadding((12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt())
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#0068FF"))
            }
            layoutParams = LinearLayout.LayoutParams((48 * density).toInt(), (48 * density).toInt())
            isClickable = true
            // Taps go through togglePause, which ignores them while a toggle is already running.
            setOnClickListener { togglePause() }
        }
        statsRow2.addView(pauseButton)
        addView(statsRow2)
    }

    private fun createIconButton(resName: String, gravity: Int, click: DispatchLambda?): ImageButton {
        // Looks the image up by name among the mipmap resources. An unknown name yields 0, and the
        // button is still laid out but shows no image.
        val resId = resources.getIdentifier(resName, "mipmap", context.packageName)
        return ImageButton(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
            if (resId != 0) {
                setImageResource(resId)
            }
            // Without an action, the button is not clickable.
            isClickable = click != null
            click?.let { setOnClickListener { _ -> it() } }
            layoutParams = FrameLayout.LayoutParams(
                (56 * density).toInt(),
                (56 * density).toInt(),
                gravity or Gravity.CENTER_VERTICAL
            )
        }
    }

    /**
     * The pause button pauses a running ride and resumes a paused one, as its icon (set by
     * RideStatsUpdater) offers.
     */
    private fun togglePause() {
        // compareAndSet checks and claims the busy flag in one atomic step, so two quick taps can
        // start at most one job.
        val session = holder.rideSession
        // One toggle at a time: RideLockedJob clears busy when it ends.
        if (!session.busy.compareAndSet(false, true)) return
        // The job runs in the panel's main-thread scope, so detaching cancels it along with the
        // other children.
        scope.launch { RideLockedJob(session).run() }
    }

    /**
     * Reads a static boolean by reflection. Any failure (class or field missing, field not static,
     * or field not a boolean) yields false.
     */
    internal fun isRideActive(): Boolean {
        return try {
            val clazz = Class.forName(activityClassName)
            val field = clazz.getDeclaredField("isInForeground")
            field.isAccessible = true
            field.getBoolean(null)
        } catch (_: Exception) {
            false
        }
    }

    private fun addStatColumn(parent: LinearLayout, value: String, label: String, unit: String): TextView {
        // Width 0 with weight 1 lets the row split its width among the columns. The value, unit
        // and label are stacked in that order.
        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        
        val valueText = TextView(context).apply {
            text = value
            setTextColor(Color.parseColor("#222222"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        }
        column.addView(valueText)

        val unitText = TextView(context).apply {
            text = unit
            setTextColor(Color.parseColor("#888888"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            gravity = Gravity.CENTER
            visibility = if (unit.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
        column.addView(unitText)

        val labelText = TextView(context).apply {
            text = label
            setTextColor(Color.parseColor("#888888"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            gravity = Gravity.CENTER
        }
        column.addView(labelText)

        parent.addView(column)
        return valueText
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Collection restarts on every attach. collectLatest cancels an update that is still
        // running when a newer stats value arrives.
        collectJob = scope.launch {
            @Suppress("UNCHECKED_CAST")
            holder.stats.collectLatest(RideStatsUpdater(this@RideStatsPanel, null) as suspend (RideStats) -> Unit)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling the job and then every child also stops a pause toggle that is still running.
        collectJob?.cancel()
        scope.coroutineContext.cancelChildren()
    }

    @android.annotation.SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The down event is always consumed so the panel receives the rest of the gesture.
            // rawY is used because changing translationY moves the view, which would shift
            // event.y.
            MotionEvent.ACTION_DOWN -> {
                velocityTracker = velocityTracker ?: android.view.VelocityTracker.obtain()
                velocityTracker?.clear()
                velocityTracker?.addMovement(event)
                touchDownY = event.rawY
                startTranslationY = translationY
                dragging = false
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                val delta = event.rawY - touchDownY
                // Once the slop is passed, dragging stays on for the rest of the gesture. Delta is
                // measured from the down point, so the first drag frame already moves by more than
                // the slop.
                if (!dragging && abs(delta) > touchSlop) {
                    dragging = true
                }
                if (dragging) {
                    val newTY = startTranslationY + delta
                    val maxDrag = height.toFloat()
                    // Clamped between fully open (0) and pushed down by the panel's height.
                    // Example: with height 600 px and a start of 0, a delta of -50 gives 0 and a
                    // delta of 700 gives 600.
                    translationY = newTY.coerceIn(0f, maxDrag)
                    return true
                }
                // Moves still inside the slop are consumed too.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                velocityTracker?.addMovement(event)
                // A unit of 1000 gives pixels per second; a negative Y velocity means upward.
                velocityTracker?.computeCurrentVelocity(1000)
                val velocityY = velocityTracker?.yVelocity ?: 0f

                val currentY = translationY
                // 未拖动时回到当前状态的位置；拖动后按速度或位置决定展开或收起
                if (!dragging) {
                    // A tap without a drag sends the panel back to the resting place for the
                    // current state: 0 when expanded or expanding, its full height otherwise. The
                    // state is not changed.
                    controller.animateTranslation(
                        this,
                        if (controller.state != SheetState.EXPANDED && controller.state != SheetState.EXPANDING) height.toFloat() else 0f,
                        null,
                    )
                } else {
                    val collapsedSlidePx = height.toFloat()
                    // Opens on an upward fling faster than the minimum, or on a slower release
                    // above half height. Example with height 600 and a minimum of 150: -200 opens;
                    // 100 at 250 opens; 100 at 350 closes; 400 closes from any position.
                    if (velocityY < -minFlingVelocity || (velocityY <= minFlingVelocity && currentY < collapsedSlidePx / 2f)) {
                        if (controller.state != SheetState.EXPANDING) {
                            // State is set before animating, and a sheet already heading that way
                            // is not restarted; an open sheet that was dragged springs back.
                            controller.state = SheetState.EXPANDING
                            controller.animateTranslation(this, 0f, CollapseAction(controller, 1))
                        }
                    } else if (controller.state != SheetState.COLLAPSING) {
                        // A sheet that is already collapsing is left to finish its current
                        // animation.
                        controller.state = SheetState.COLLAPSING
                        controller.animateTranslation(this, collapsedSlidePx, CollapseAction(controller, 2))
                    }
                }
                // Resets the flag so the next gesture starts undragged.
                dragging = false
                return true
            }
        }
        // Other actions, such as a second pointer going down, are handled by LinearLayout.
        return super.onTouchEvent(event)
    }
}
