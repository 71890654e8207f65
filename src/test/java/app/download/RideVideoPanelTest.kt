/*
 * Drives the ride panel's composables and the aspect-keeping video view directly, without the
 * download manager or a ride session. The first test hands the view a fake prepared player and
 * checks its measured size. The next two show composables in a test screen, then inspect the view
 * tree or tap the panel and read its texts. The last switches the default locale to check number
 * formatting and always restores the phone's locale.
 */
package app.download

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.util.ReflectionHelpers
import androidx.compose.runtime.mutableStateOf
import app.common.BadgeState
import app.screens.click
import app.screens.screenTexts
import app.screens.settle
import app.screens.showScreen
import java.io.File

/** Job 28: the dashboard's posture clip covers its panel at the clip's own aspect, cropped, not stretched. */
@RunWith(RobolectricTestRunner::class)
class RideVideoPanelTest {
    @Test
    fun preparedClipCoversThePanelAtItsOwnAspect() {
        val view = AspectVideoView(ApplicationProvider.getApplicationContext<Context>())
        RideComposables.playVideo(view, "/clips/10.mp4", {}, {})
        // A player that only reports a 1920×1080 frame, so no clip has to be decoded.
        val player = object : MediaPlayer() {
            override fun getVideoWidth() = 1920
            override fun getVideoHeight() = 1080
        }
        // Fires the prepared listener that playVideo set on the view, as a real player would once
        // the clip loads.
        shadowOf(view).onPreparedListener.onPrepared(player)

        // Against a 1080×1080 panel, the height 1080 is kept and the width grows to 1080×16/9 =
        // 1920, so the clip overflows and is cropped rather than squeezed.
        val square = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        view.measure(square, square)
        assertEquals(1920 to 1080, view.measuredWidth to view.measuredHeight)
        assertTrue(player.isLooping)
        assertEquals(ShadowVideoView.START, shadowOf(view).currentVideoState)
    }

    /** The dashboard's clip plays muted and takes no audio focus: the ride's sounds and the rider's music play on. */
    @Test
    fun theMutedClipLeavesTheAudioFocusToTheRideSounds() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A file must exist at the road pack's stop-clip path before the player is shown.
        File(context.filesDir, "ride_posture_videos/RoadRace/stop.mp4").apply { parentFile!!.mkdirs(); writeText("clip") }
        val screen = showScreen { RideComposables.PostureVideoPlayer(null, 0, false, true, Modifier) }
        // Walks the tree level by level: each level is the children of the previous level's
        // groups, and the walk ends at the first empty level.
        val views = generateSequence(listOf<View>(screen.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten()
        val clip = views.filterIsInstance<AspectVideoView>().single()
        // VideoView keeps its focus request in this private field; AUDIOFOCUS_NONE means starting
        // the clip asks for no focus.
        assertEquals(AudioManager.AUDIOFOCUS_NONE, ReflectionHelpers.getField<Int>(clip, "mAudioFocusType"))
    }

    /** A new download asks first, naming the pack's size; a running one is paused by the tap at once. */
    @Test
    fun aNewDownloadIsConfirmedWithThePackSizeAndARunningOneIsNot() {
        var taps = 0
        val state = mutableStateOf<PackState>(Installing)
        val screen = showScreen {
            RideComposables.RideVideoPanel(0f, true, null, 0, false, false, state.value, { taps++ }, BadgeState(false, false), {}, Modifier)
        }
        // Tapping the size label opens a confirmation instead of calling back, so the count stays
        // 0.
        click(screen, "${PostureVideoPack.ROAD.sizeMb}M")
        assertEquals(0, taps)
        assertTrue(screenTexts(screen).any { it.contains("约 ${PostureVideoPack.ROAD.sizeMb}M") })
        click(screen, "下载")
        assertEquals(1, taps)
        assertFalse(screenTexts(screen).any { it.contains("约 ") })

        // settle() lets the panel recompose with the new state before the tap.
        state.value = Downloading(40)
        settle()
        click(screen, "40%")
        assertEquals(2, taps)
        assertFalse(screenTexts(screen).any { it.contains("约 ") })
    }

    /** Job 28: a level, still bike's balance and tilt cards read zero unsigned, in the phone's own number format. */
    @Test
    fun aZeroOffsetIsUnsignedOnADecimalCommaPhone() {
        val phone = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            // -0.004 rounds to 0,00 at two places and loses its minus sign; 1.234 gets an explicit
            // plus.
            assertEquals(listOf("0,00", "0,00", "+1,23"), listOf(0f, -0.004f, 1.234f).map(RideComposables::formatSignedOffset))
        } finally {
            Locale.setDefault(phone)
        }
    }
}
