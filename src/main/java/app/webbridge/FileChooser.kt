package app.webbridge

import android.content.Intent
import android.net.Uri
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
}
