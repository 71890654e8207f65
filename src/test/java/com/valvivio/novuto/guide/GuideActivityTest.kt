package com.valvivio.novuto.guide

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.valvivio.novuto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 14: the new-user guide collects the profile page by page (going back keeps it) and, past its consent page, hands it to minor protection. */
@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun guidePagesCollectTheProfileForMinorProtection() {
        val guide = Robolectric.buildActivity(
            GuideActivity::class.java,
            Intent().putExtra("novuto.guide.completion_destination", 1),
        ).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = guide.findViewById<Button>(R.id.btnGuideNext)

        guide.findViewById<EditText>(R.id.etNickname).setText("  Lin  ")
        next.performClick()
        guide.findViewById<LinearLayout>(R.id.femaleButton).performClick()
        next.performClick()
        guide.findViewById<AgePickerView>(R.id.lvAge).let { it.performItemClick(null, 30 - AgePickerView.MIN_AGE, 0) }
        next.performClick()
        // Back to the first page and on again: what was chosen stays.
        val back = guide.findViewById<TextView>(R.id.btnGuideBack)
        repeat(4) { back.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.INVISIBLE, back.visibility)
        repeat(3) { next.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        // The rider drags the height and the weight rulers to the left, to larger values.
        val rulers = (3..4).map { (guide.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(it)!!.itemView.findViewById<RulerWheelView>(R.id.rulerWheel) }
        rulers.forEach { ruler ->
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
                .forEach { (action, x) -> ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0)) }
        }
        next.performClick()
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The consent page goes on by its own button, only once its box is checked.
        assertEquals(View.GONE, next.visibility)
        val agree = guide.findViewById<Button>(R.id.btnAgree)
        assertFalse(agree.isEnabled)
        agree.performClick()
        assertNull(shadowOf(app).peekNextStartedActivity())
        guide.findViewById<CheckBox>(R.id.cbConsent).isChecked = true
        agree.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(guide.isFinishing)

        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.valvivio.novuto.guide.MinorProtectionActivity", started.component?.className)
        assertEquals("Lin", started.getStringExtra("nickname"))
        assertEquals("female", started.getStringExtra("gender"))
        assertEquals(30, started.getIntExtra("age", 0))
        // Height and weight are what the rulers were dragged to, past their 170 cm and 60 kg.
        assertEquals(rulers.map { it.currentValue }, listOf(started.getIntExtra("height", 0), started.getIntExtra("weight", 0)))
        assertTrue(rulers[0].currentValue > 170 && rulers[1].currentValue > 60)
        assertEquals(1, started.getIntExtra("novuto.guide.completion_destination", 0))
    }

    /** The height and weight rulers stop at their ends (220 cm, 30 kg): dragged far past one, a step back in the same drag counts from the end. */
    @Test
    fun rulersDraggedPastTheirEndsStopThere() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java, Intent()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        repeat(3) { guide.findViewById<Button>(R.id.btnGuideNext).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        val pages = (3..4).map { (guide.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(it)!!.itemView }
        // Height: 200 ticks to the left (larger), then 5 back; weight: 200 ticks to the right (smaller), then 5 back.
        pages.zip(listOf(-1, 1)).forEach { (page, way) ->
            val ruler = page.findViewById<RulerWheelView>(R.id.rulerWheel)
            val tick = ruler.tickSpacing
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300f + way * 200 * tick, MotionEvent.ACTION_MOVE to 300f + way * 195 * tick, MotionEvent.ACTION_UP to 300f + way * 195 * tick)
                .forEach { (action, x) -> ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10f, 0)) }
        }
        assertEquals(listOf("215", "35"), pages.map { it.findViewById<TextView>(R.id.tvValue).text.toString() })
        assertEquals(listOf(215, 35), listOf(guide.result.height, guide.result.weight))
    }

    /** Recreated (dark mode, font size, a restored process), the guide opens again on its pages. */
    @Test
    fun theGuideRecreatedShowsItsPagesAgain() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java, Intent()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        guide.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, guide.get().findViewById<EditText>(R.id.etNickname).visibility)
    }
}
