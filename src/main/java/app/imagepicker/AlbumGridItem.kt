/*
 * Renders one album grid cell by index, deriving selected, numbered and disabled state from the
 * shared selected-URI list and passing them, with a remembered toggle, to showImageItem.
 */
package app.imagepicker

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.imagepicker.ImagePicker.showImageItem

/**
 * [AlbumGridContent] 内部用于渲染每个网格单元格。
 * 通过列表索引获取项目，计算选中状态，绑定事件。
 */
class AlbumGridItem(
    private val items: List<AlbumItem>,
    private val selectedUris: SnapshotStateList<Uri>,
    private val columns: Int
) {
    @Composable
    fun Content(index: Int) {
        val uri = items[index]
        val indexInSelected = selectedUris.indexOf(uri.uri)
        val selected = indexInSelected >= 0
        // Selection numbers are 1-based, so the second selected URI shows 2.
        val selectionIndex = if (selected) indexInSelected + 1 else null
        // columns also acts as the selection limit: with columns = 3 and three URIs selected,
        // every unselected cell is disabled while selected ones stay enabled.
        val disabled = !selected && selectedUris.size >= columns
        val onSelectionToggle = remember(selected, uri, columns) {
            SelectionToggle(selected, selectedUris, uri, columns)
        }
        showImageItem(
            getImageAssetUri = uri.uri,
            isSelected = selected,
            selectionIndex = selectionIndex,
            isDisabled = disabled,
            onSelectionToggle = onSelectionToggle
        )
    }
}
