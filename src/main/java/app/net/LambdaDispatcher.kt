/*
 * A single function object whose behavior is chosen by the kind passed at construction, with each
 * kind serving a different caller. The kinds configure a JSON builder, test for null, deliver
 * file-chooser results, return the argument, build an AnimatedContent transition, extract file
 * names and device addresses, format bytes as hex, create an ActionCallbackHandler and record a
 * swipe zone. Kind 2 and any unlisted kind fall to the else branch, which expects
 * LayoutCoordinates. Arguments are cast without checks, so a mismatched argument throws
 * ClassCastException.
 */
package app.net

import androidx.compose.animation.core.FastOutSlowInEasing
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import app.nav.ActionCallbackHandler
import app.ride6.RideUiUtils
import app.webbridge.FileChooser
import app.ride3.RideDevice
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.JsonBuilder

/**
 * Routes callback invocations by integer discriminant.
 */
@Suppress("UNCHECKED_CAST")
class LambdaDispatcher(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val builder = arg as JsonBuilder
            // The builder is made to ignore unknown keys, parse leniently and leave default values
            // out when encoding.
            builder.ignoreUnknownKeys = true
            builder.isLenient = true
            builder.encodeDefaults = false
            Unit
        }
        // Returns Boolean true only when the argument is null.
        1 -> arg == null
        3 -> {
            // File chooser result: hands the picked URIs to the pending WebView callback
            val result = arg as ActivityResult
            val resultCode = result.resultCode
            val data: Intent? = result.data
            val callback = FileChooser.filePathCallback
            if (callback != null) {
                // The callback is cleared before it is used, so a later result can never deliver
                // to the same callback a second time.
                FileChooser.filePathCallback = null
                if (resultCode != android.app.Activity.RESULT_OK) {
                    // A cancelled or otherwise non-OK result delivers null.
                    callback.onReceiveValue(null)
                } else {
                    // If parseResult throws or finds nothing, the URIs are collected from the
                    // intent by hand below.
                    val parsed = try {
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    } catch (_: Exception) {
                        null
                    }
                    val resultUris = if (!parsed.isNullOrEmpty()) {
                        parsed
                    } else if (data != null) {
                        // A set drops a URI that appears in both data and clipData, e.g. a single
                        // pick reported both ways is passed on once.
                        val uris = mutableSetOf<Uri>()
                        data.data?.let(uris::add)
                        data.clipData?.let { clipData ->
                            for (i in 0 until clipData.itemCount) {
                                clipData.getItemAt(i)?.uri?.let(uris::add)
                            }
                        }
                        // An empty selection is reported as null rather than as an empty array.
                        if (uris.isEmpty()) null else uris.toTypedArray<Uri>()
                    } else {
                        null
                    }
                    callback.onReceiveValue(resultUris)
                }
            }
            Unit
        }
        4 -> arg // identity
        5 -> { // AnimatedContent transition: fade + scale in, fade + scale out
            val easing = FastOutSlowInEasing
            // On enter, a 220 ms fade runs alongside a 280 ms scale up from 0.55. On exit, a 160
            // ms fade runs alongside a scale to 1.25, both with default easing.
            ContentTransform(
                fadeIn(tween(220, easing = easing)) +
                    scaleIn(tween(280, easing = easing), initialScale = 0.55f),
                fadeOut(tween(160)) +
                    scaleOut(tween(160), targetScale = 1.25f),
            )
        }
        6 -> (arg as File).name
        7 -> (arg as RideDevice).address
        // Masking with 0xff turns a signed byte into 0..255, e.g. -1 becomes 255, then "ff", then
        // "FF", and 10 becomes "a", then "A", then "0A" after padding.
        8 -> ((arg as Byte).toInt() and 0xff).toString(16).uppercase(Locale.ROOT).padStart(2, '0')
        9 -> ActionCallbackHandler(2)
        else -> {
            val coords = arg as LayoutCoordinates
            // Maps the element's top-left corner into root coordinates; right and bottom then add
            // the pixel width and height.
            val p = coords.localToRoot(Offset.Zero)
            val x = p.x; val y = p.y
            val r = p.x + coords.size.width; val b = p.y + coords.size.height
            RideUiUtils.swipeZoneLeft = x; RideUiUtils.swipeZoneTop = y
            RideUiUtils.swipeZoneRight = r; RideUiUtils.swipeZoneBottom = b
            // The zone is enabled only after all four bounds are written.
            RideUiUtils.swipeZoneEnabled = true; Unit
        }
    }
}
