/*
 * Walks a MediaStore images cursor sorted newest first and turns each row's id and name into an
 * AlbumItem with its own content URI.
 */
package app.imagepicker

import android.content.Context
import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.ArrayList

/**
 * 相册查询 —— 在 IO 线程从 MediaStore 查询最近图片，最多 500 条。
 * 基于 Cursor 排序（date_added DESC），无需全量加载后排序。
 */
suspend fun AlbumQuery(
    context: Context
): List<AlbumItem> = withContext(Dispatchers.IO) {
    val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATE_ADDED
    )
    // Cursor 排序：最新优先，无 LIMIT 子句
    val sort = "${MediaStore.Images.Media.DATE_ADDED} DESC"
    val albumItems = ArrayList<AlbumItem>(200)
    // A null cursor skips the loop and yields an empty list.
    val cursor: Cursor? = context.contentResolver.query(
        uri, projection, null, null, sort
    )
    cursor?.use { c ->
        val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        val nameCol =
            c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
        // The size check stops reading after 500 rows, since the query itself is unbounded.
        // Because rows arrive newest first, the 500 kept are the most recent.
        while (c.moveToNext() && albumItems.size < 500) {
            val id: Long = c.getLong(idCol)
            // A missing display name falls back to a generated one; for example, id 42 gives
            // image_42.jpg.
            val name = c.getString(nameCol) ?: "image_$id.jpg"
            // Builds the per-image URI by appending the row id to the collection URI.
            val contentUri = ContentUris.withAppendedId(uri, id)
            albumItems.add(AlbumItem(id = id, uri = contentUri, name = name))
        }
    }
    return@withContext albumItems
}
