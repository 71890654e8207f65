/*
 * Hosts the album picker screen and hands the chosen URIs to
 * ImagePickerResultHolder.pendingResult. Confirming completes and clears the holder before
 * finishing. onDestroy completes a still-open request with an empty list, so backing out counts as
 * no selection.
 */
package com.valvivio.novuto.media

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import picker.ImagePickerResultHolder

class AlbumPickActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 9, and any value is clamped to 1..9, so 0 becomes 1 and 20 becomes
        // 9.
        val maxCount = intent.getIntExtra("maxCount", 9).coerceIn(1, 9)
        // A missing or blank label falls back to the fixed default text.
        val confirmText = intent.getStringExtra("confirmText")
            ?.takeIf { !it.isBlank() }
            ?: "发送"
        setContent {
            AlbumPickScreen(
                maxCount = maxCount,
                confirmText = confirmText,
                onBack = { finish() },
                onConfirm = { uris ->
                    ImagePickerResultHolder.pendingResult?.complete(uris)
                    ImagePickerResultHolder.pendingResult = null
                    finish()
                }
            )
        }
    }

    override fun onDestroy() {
        ImagePickerResultHolder.pendingResult?.let { pending ->
            if (!pending.isCompleted) {
                pending.complete(emptyList())
                ImagePickerResultHolder.pendingResult = null
            }
        }
        super.onDestroy()
    }

    companion object
}
