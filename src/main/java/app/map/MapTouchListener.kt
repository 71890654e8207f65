/*
 * The first MOVE after a DOWN, UP or CANCEL sets the shared flag and calls onMove once, and a
 * reset clears the flag again. The flag lives in a BooleanRef, so the creator can read the same
 * state.
 */
package app.map

import android.view.MotionEvent
import com.amap.api.maps.AMap
import kotlin.jvm.internal.Ref

// Reports the first move of each touch gesture.
internal class MapTouchListener(val moved: Ref.BooleanRef, val onMove: (() -> Unit)?) : AMap.OnMapTouchListener {
    override fun onTouch(p0: MotionEvent) {
        when (p0.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moved.element = false
            }
            MotionEvent.ACTION_UP -> {
                moved.element = false
            }
            MotionEvent.ACTION_CANCEL -> {
                moved.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!moved.element) {
                    moved.element = true
                    onMove?.invoke()
                }
            }
        }
    }
}
