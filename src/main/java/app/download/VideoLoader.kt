/*
 * Builds a frame that hosts a DurationPreviewGrid playing the given file, or later refreshes that
 * frame. The factory kind creates a clipping FrameLayout and the video view, and stores the view
 * in viewHolder. It starts playback through setupVideoView with the file's absolute path and
 * StateSetter wrappers around loadingState and failedState, then returns the frame. Other kinds
 * find the view again as the frame's first child, repeat the setup only for a different path, and
 * return Unit.
 */
package app.download

import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.imagepicker.StateSetter
import java.io.File
import m0.T_2

/**
 * Kind 0 creates the frame holding the video view from a context,
 * any other kind refreshes an existing frame when the file changed.
 */
class VideoLoader(
    private val file: File,
    private val viewHolder: T_2<DurationPreviewGrid?>,
    private val loadingState: T_2<Boolean>,
    private val failedState: T_2<Boolean>,
    private val kind: Int
) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                // A non-Context input throws ClassCastException here; both the frame and the video
                // view get the accent background.
                val viewContext = input as Context
                val clip_ = FrameLayout(viewContext).apply {
                    clipChildren = true
                    setBackgroundColor(accentColorArgb)
                }
                val videoView = DurationPreviewGrid(viewContext).apply {
                    setZOrderOnTop(false)
                    setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
                    setBackgroundColor(accentColorArgb)
                }
                viewHolder.value = videoView
                videoView.setBackgroundColor(accentColorArgb)
                // The factory branch passes codes 8 and 9 to its StateSetters, while the refresh
                // branch passes 6 and 7 for the same two states.
                setupVideoView(
                    videoView,
                    file.absolutePath,
                    StateSetter(loadingState, 8),
                    StateSetter(failedState, 9)
                )
                clip_.addView(videoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
                return clip_
            }
            else -> {
                val frame = input as FrameLayout
                // If the frame has no first child or that child is another type, the holder keeps
                // its old value and nothing is reloaded.
                val videoView = frame.getChildAt(0) as? DurationPreviewGrid
                if (videoView != null) {
                    viewHolder.value = videoView
                    val path = file.absolutePath
                    // Only reload when the view is not already showing this file
                    if (videoView.tag != path) {
                        videoView.setBackgroundColor(accentColorArgb)
                        setupVideoView(
                            videoView,
                            path,
                            StateSetter(loadingState, 6),
                            StateSetter(failedState, 7)
                        )
                    }
                }
                return Unit
            }
        }
    }
}
