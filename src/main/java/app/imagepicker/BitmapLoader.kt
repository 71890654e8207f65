/*
 * Runs ThumbnailLoader on the IO dispatcher for one URI, then stores the resulting bitmap,
 * possibly null, in the given state on the caller's context so observers recompose.
 */
package app.imagepicker

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 [Uri] 加载缩略图 Bitmap（IO 线程）。
 * 将结果写入 [resultState]。
 */
suspend fun BitmapLoader(
    context: Context,
    uri: Uri,
    resultState: MutableState<Bitmap?>
) {
    @Suppress("UNCHECKED_CAST")
    val bitmap = withContext(Dispatchers.IO, ThumbnailLoader(context, uri, null) as suspend CoroutineScope.() -> Bitmap?)
    resultState.value = bitmap
}
