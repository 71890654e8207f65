package app.download

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

/** Job 28: the dashboard's posture clip covers its panel at the clip's own aspect, cropped, not stretched. */
@RunWith(RobolectricTestRunner::class)
class RideVideoPanelTest {
    @Test
    fun preparedClipCoversThePanelAtItsOwnAspect() {
        val view = AspectVideoView(ApplicationProvider.getApplicationContext<Context>())
        RideComposables.playVideo(view, "/clips/10.mp4", {}, {})
        val player = object : MediaPlayer() {
            override fun getVideoWidth() = 1920
            override fun getVideoHeight() = 1080
        }
        shadowOf(view).onPreparedListener.onPrepared(player)

        val square = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        view.measure(square, square)
        assertEquals(1920 to 1080, view.measuredWidth to view.measuredHeight)
        assertTrue(player.isLooping)
        assertEquals(ShadowVideoView.START, shadowOf(view).currentVideoState)
    }
}
