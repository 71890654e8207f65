package app.bridge3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * nav.openUrl: opens an http(s) link in the browser. The activity is started from [scope], the
 * shell's coroutine, so the call returns to the page at once.
 */
class ExternalUrlOpener(
    private val scope: CoroutineScope,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        scope.launch {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                // No browser installed: the link is dropped.
                Log.w("ExternalUrlOpener", "cannot open $url", e)
            }
        }
    }
}
