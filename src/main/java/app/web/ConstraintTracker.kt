package app.web

import android.content.res.AssetManager
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import java.io.IOException
import java.util.zip.GZIPInputStream

/**
 * Depending on the constructor, items holds path matchers or heap ints. Each method casts items to
 * its own element type, so calling one on the wrong kind throws ClassCastException.
 */
class ConstraintTracker {

    val items: List<Any?>

    /**
     * The list is kept by reference. loadAsset expects every element to be a PathMatcher.
     */
    constructor(items: ArrayList<*>) {
        this.items = items
    }

    /**
     * Starts with an empty list, used as a max-heap of ints.
     */
    constructor() {
        // This list must stay mutable because addToHeap and poll cast items to MutableList.
        items = ArrayList<Int>()
    }

    /**
     * Inserts [value] into the max-heap unless it already sits at the root or at the end.
     */
    fun addToHeap(value: Int) {
        @Suppress("UNCHECKED_CAST")
        val heap = items as MutableList<Int>
        // Only the root and the last slot are compared, so a value equal to some other element is
        // still added. poll later drops every copy at the root together.
        if (heap.isNotEmpty() && (heap[0] == value || heap[heap.size - 1] == value)) {
            return
        }
        var index = heap.size
        heap.add(value)
        while (index > 0) {
            // This equals (index - 1) / 2: index 4 gives 1, and index 2 gives 0.
            val parent = ((index + 1) ushr 1) - 1
            val parentValue = heap[parent]
            // Equal values stop the climb. Parents shift down, and value is written once at its
            // final slot.
            if (value <= parentValue) {
                break
            }
            heap[index] = parentValue
            index = parent
        }
        heap[index] = value
    }

    fun loadAsset(uri: Uri): WebResourceResponse? {
        for (item in items) {
            val entry = item as PathMatcher
            val isHttp = uri.scheme.equals("http")
            val prefix = entry.pathPrefix
            // An entry matches only for https, or for http when httpEnabled. The authority must be
            // the same, and the path must start with the prefix.
            val handler: PathHandler? =
                if (isHttp && !entry.httpEnabled ||
                    !uri.scheme.equals("http") && !uri.scheme.equals("https") ||
                    !uri.authority.equals(entry.authority) ||
                    !uri.path.orEmpty().startsWith(prefix)
                ) {
                    null
                } else {
                    entry.handler
                }
            // The first matching entry answers. Later entries are never tried, even if its asset
            // fails to open.
            if (handler == null) {
                continue
            }
            // The prefix is applied as a regular expression.
            return handle(uri.path.orEmpty().replaceFirst(Regex(prefix), ""), handler)
        }
        return null
    }

    private fun handle(url: String, handler: PathHandler): WebResourceResponse {
        return try {
            val assetHandler = handler.assetHandler
            // One leading slash is stripped unless the path is just "/": "/www/a.js" opens
            // "www/a.js". A folder (the tab pages' "/#/home") opens its index.html.
            val assetPath = (if (url.length > 1 && url[0] == '/') url.substring(1) else url)
                .let { if (it.isEmpty() || it.endsWith("/")) it.trimStart('/') + "index.html" else it }
            val stream = assetHandler.context.assets.open(assetPath, AssetManager.ACCESS_STREAMING)
            // .svgz assets are decompressed. The MIME type comes from the asset opened.
            val body = if (assetPath.endsWith(".svgz")) GZIPInputStream(stream) else stream
            WebResourceResponse(LocalAssetHandler.getMimeType(assetPath), null, body)
        } catch (e: IOException) {
            Log.e("WebViewAssetLoader", "Error opening asset path: $url", e)
            WebResourceResponse(null, null, null)
        }
    }

    /**
     * Removes and returns the largest value of the max-heap, dropping any copies of it at the root.
     */
    fun poll(): Int {
        @Suppress("UNCHECKED_CAST")
        val heap = items as MutableList<Int>
        if (heap.size <= 0) {
            error("Set is empty")
        }
        val top = heap[0]
        // This repeats while the root still equals top, so every copy of the maximum leaves in one
        // call: [5, 5, 3] returns 5 and leaves [3].
        while (heap.isNotEmpty() && heap[0] == top) {
            heap[0] = heap.last()
            heap.removeAt(heap.size - 1)
            val size = heap.size
            // Only indices below size / 2 have a child. With size 5 these are 0 and 1.
            val half = heap.size ushr 1
            var index = 0
            while (index < half) {
                val current = heap[index]
                val right = (index + 1) * 2
                val left = right - 1
                val leftValue = heap[left]
                if (right < size) {
                    val rightValue = heap[right]
                    // When the children are equal, the left one is taken.
                    if (rightValue > leftValue) {
                        if (rightValue > current) {
                            heap[index] = rightValue
                            heap[right] = current
                            index = right
                            continue
                        }
                        break
                    }
                }
                if (leftValue <= current) {
                    break
                }
                heap[index] = leftValue
                heap[left] = current
                index = left
            }
        }
        return top
    }
}
