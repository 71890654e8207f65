/*
 * Reloads the album list when refreshing is allowed: it raises the loading flag, queries
 * MediaStore, replaces the list contents in place and lowers the flag.
 */
package app.imagepicker

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun RefreshAlbumCoroutine(
    items: SnapshotStateList<AlbumItem>,
    canRefresh: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    context: Context
) {
    if (!canRefresh.value) return
    loadingState.value = true
    val newItems = AlbumQuery(context)
    items.clear()
    items.addAll(newItems)
    loadingState.value = false
}
