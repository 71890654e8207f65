package app.map

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

/** Sets or clears keep-screen-on on the window of the Activity behind context; no Activity, no change. */
fun keepScreenOn(context: Context, on: Boolean) {
    var current = context
    while (current is ContextWrapper && current !is Activity) current = current.baseContext
    val window = (current as? Activity)?.window ?: return
    if (on) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
