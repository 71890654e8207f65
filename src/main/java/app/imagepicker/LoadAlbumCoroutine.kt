/*
 * Converts the selected URIs into PickedImage results on the IO dispatcher and hands them to
 * onLoaded. When the enabled flag is false, it returns without calling onLoaded.
 */
package app.imagepicker

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadAlbumCoroutine(
    items: SnapshotStateList<Uri>,
    onLoaded: (List<PickedImage>) -> Unit,
    enabledState: MutableState<Boolean>,
    context: Context
) {
    if (!enabledState.value) return
    // Copies the snapshot list first, so the background work sees a fixed set even if the
    // selection changes meanwhile.
    val uris = items.toList()
    @Suppress("UNCHECKED_CAST")
    val images = withContext(Dispatchers.IO, LoadImagesCoroutine(uris, context, null) as suspend CoroutineScope.() -> List<PickedImage>)
    onLoaded.invoke(images)
}
