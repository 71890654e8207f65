/*
 * Holds one MediaStore image row: its id, content URI and display name.
 */
package app.imagepicker

import android.net.Uri

data class AlbumItem(
    val id: Long,
    @JvmField val uri: Uri,
    val name: String
)
