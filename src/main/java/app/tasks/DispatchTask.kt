package app.tasks

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import android.util.LongSparseArray
import android.view.Surface
import android.view.TouchDelegate
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.CheckBox
import com.valvivio.novuto.core.bridge.WebBridge
import app.ride4.SheetController
import app.ride4.SheetState
import java.util.ArrayList
import java.util.HashSet
import java.util.Random
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

// Runs one of several small callbacks, chosen by kind, on a target and an argument.
class DispatchTask(val kind: Int, val target: Any, val argument: Any) : Runnable {
    /**
     * Each kind expects a fixed pair of types for target and argument. A mismatch fails with
     * ClassCastException when the cast runs. Any kind not listed, including negative numbers,
     * does nothing.
     */
    override fun run() {
        val target = target
        val argument = argument
        when (kind) {
            20 -> {
                val target = target as WebBridge
                val argument = argument as String
                val reference = target.webViewRef
                (if (reference != null) reference.get() as WebView? else null)?.evaluateJavascript(argument, null)
                return
            }

            21 -> {
                val target = target as Array<String>
                val argument = argument as PermissionRequest
                // An empty resource list denies the request instead of granting nothing.
                if (target.isEmpty()) argument.deny() else argument.grant(target)
                return
            }

            22 -> {
                val target = target as SheetController
                val argument = argument as View
                // The sheet is placed one full height below its resting spot and animated back to
                // 0. This happens only while it is expanding.
                if (target.state == SheetState.EXPANDING) {
                    argument.translationY = argument.height.toFloat()
                    target.animateTranslation(argument, 0f) { target.state = SheetState.EXPANDED }
                }
                return
            }

        }
    }
}
