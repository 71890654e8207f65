/*
 * Acts as the content lambda for a lazy album grid: invoked on a grid scope, it declares one cell
 * per album item and renders each through one shared AlbumGridItem.
 */
package app.imagepicker

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.snapshots.SnapshotStateList

class AlbumGridContent(
    private val items: SnapshotStateList<AlbumItem>,
    private val selectedUris: SnapshotStateList<Uri>,
    private val columns: Int
) : (LazyGridScope) -> Unit {
    override fun invoke(p1: LazyGridScope) {
        val itemContent = AlbumGridItem(items = items, selectedUris = selectedUris, columns = columns)
        p1.items(
            count = items.size,
            key = { index -> items[index].id }
        ) { index ->
            itemContent.Content(index)
        }
    }
}
