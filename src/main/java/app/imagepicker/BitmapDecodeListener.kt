/*
 * Configures each ImageDecoder decode once the header is read, requesting an immutable bitmap and
 * setting the allocator before the pixels are decoded.
 */
package app.imagepicker

import android.graphics.ImageDecoder

/** [ImageDecoder.OnHeaderDecodedListener] 子类，在解码前设置 Bitmap 属性 */
class BitmapDecodeListener(
    private val mode: Int
) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source
    ) {
        decoder.setMutableRequired(false)
        decoder.setAllocator(1)
    }
}
