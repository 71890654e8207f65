package app.webbridge

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import android.webkit.ValueCallback

/**
 * The page's one pending file chooser (input type=file). BridgeChromeClient stores the WebView's
 * callback and starts the picker through [chooserCallback], which the screen hosting the WebViews
 * sets while it can launch activities; the picker's result is handed back to [filePathCallback].
 */
object FileChooser {
    @Volatile
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    @Volatile
    var chooserCallback: ((Intent) -> Unit)? = null

    /**
     * A screen hosting pages starts their pickers through [launcher] from now on. The returned
     * release, run when the screen leaves, gives up the chooser (and cancels its pending pick) only
     * while it is still this screen's: a screen pushed on top may have set its own by then.
     */
    fun host(launcher: ActivityResultLauncher<Intent>): () -> Unit {
        val chooser: (Intent) -> Unit = { intent -> launcher.launch(intent) }
        chooserCallback = chooser
        return {
            if (chooserCallback === chooser) {
                chooserCallback = null
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }
}
