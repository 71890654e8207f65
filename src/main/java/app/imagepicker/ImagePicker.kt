package app.imagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvivio.novuto.media.AlbumPickScreen
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import picker.ImagePickerResultHolder

/**
 * Image picking for the media bridge: the pending results shared with the media activities, the
 * encoding of picked images into [PickedImage] (JPEG, base64) and the picker's composables.
 */
object ImagePicker {
    /** The album pick in flight; the same slot as [ImagePickerResultHolder.pendingResult]. */
    @JvmStatic
    var pendingResult: CompletableDeferred<List<Uri>>?
        get() = ImagePickerResultHolder.pendingResult
        set(value) {
            ImagePickerResultHolder.pendingResult = value
        }

    /** The microphone permission request in flight; the same slot as [ImagePickerResultHolder.pendingMicResult]. */
    @JvmStatic
    var cameraLocal: CompletableDeferred<Boolean>?
        get() = ImagePickerResultHolder.pendingMicResult
        set(value) {
            ImagePickerResultHolder.pendingMicResult = value
        }

    /** JPEG quality of the re-encoded images. */
    private const val JPEG_QUALITY = 90

    /** `{"images":[{"fileBase64":…,"fileName":…,"mimeType":"image/jpeg"}, …]}`, in list order. */
    @JvmStatic
    fun buildImagesJson(images: List<PickedImage>): JsonElement = buildJsonObject {
        put("images", buildJsonArray {
            for (image in images) {
                add(buildJsonObject {
                    put("fileBase64", JsonPrimitive(image.fileBase64))
                    put("fileName", JsonPrimitive(image.fileName))
                    put("mimeType", JsonPrimitive("image/jpeg"))
                })
            }
        })
    }

    /** Decodes the image at [uri] and re-encodes it as JPEG; the name keeps the display name's stem. */
    @JvmStatic
    fun encodeUriImage(context: Context, uri: Uri): PickedImage {
        val resolver = context.contentResolver
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), BitmapDecodeListener(0))
        } else {
            resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        } ?: error("cannot decode $uri")
        val displayName = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment
        val stem = displayName?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}"
        return encode(bitmap, "$stem.jpg")
    }

    /** Decodes a photo file written by the camera and re-encodes it as JPEG. */
    @JvmStatic
    fun encodeCameraFile(file: File): PickedImage {
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(file), BitmapDecodeListener(0))
        } else {
            BitmapFactory.decodeFile(file.absolutePath)
        } ?: error("cannot decode ${file.name}")
        return encode(bitmap, file.name)
    }

    /**
     * The photo the camera wrote to [uri] (a file URI in the cache), encoded; null when it is
     * missing, empty or unreadable. The file is deleted either way.
     */
    suspend fun encodeCameraFile(uri: Uri): PickedImage? = withContext(Dispatchers.IO) {
        val file = uri.path?.let(::File) ?: return@withContext null
        try {
            if (!file.exists() || file.length() == 0L) null
            else runCatching { encodeCameraFile(file) }.getOrNull()
        } finally {
            file.delete()
        }
    }

    /** Encodes [uris] on the IO dispatcher; unreadable ones are left out. */
    @Suppress("UNCHECKED_CAST")
    suspend fun encodeImages(context: Context, uris: List<Uri>): List<PickedImage> =
        withContext(Dispatchers.IO, LoadImagesCoroutine(uris, context, null) as suspend CoroutineScope.() -> List<PickedImage>)

    private fun encode(bitmap: Bitmap, fileName: String): PickedImage {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
        return PickedImage(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP), fileName)
    }

    /** The album picker screen (see [AlbumPickScreen]). */
    @JvmStatic
    @Composable
    fun showPickerContent(maxCount: Int, confirmText: String, onBack: () -> Unit, onConfirm: (List<Uri>) -> Unit) {
        AlbumPickScreen(maxCount = maxCount, confirmText = confirmText, onBack = onBack, onConfirm = onConfirm)
    }

    /**
     * One cell of the album grid: the thumbnail, dimmed when [isDisabled], with a badge showing
     * [selectionIndex] (1-based) when selected. A tap runs [onSelectionToggle].
     */
    @JvmStatic
    @Composable
    fun showImageItem(
        getImageAssetUri: Uri,
        isSelected: Boolean,
        selectionIndex: Int?,
        isDisabled: Boolean,
        onSelectionToggle: () -> Unit,
    ) {
        val context = LocalContext.current
        val thumbnail = remember(getImageAssetUri) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(getImageAssetUri) {
            BitmapLoader(context, getImageAssetUri, thumbnail)
        }
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .padding(1.dp)
                .background(Color(0xFFE0E0E0))
                .clickable(enabled = !isDisabled, onClick = onSelectionToggle)
        ) {
            thumbnail.value?.let { bitmap ->
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            if (isDisabled) {
                Box(Modifier.fillMaxSize().background(Color(0x99FFFFFF)))
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(22.dp)
                    .background(if (isSelected) Color(0xFF0068FF) else Color(0x66000000), CircleShape)
                    .border(1.5.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                if (selectionIndex != null) {
                    Text(text = selectionIndex.toString(), color = Color.White, fontSize = 12.sp)
                }
            }
        }
    }
}
