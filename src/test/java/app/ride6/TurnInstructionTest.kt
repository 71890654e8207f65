package app.ride6

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import app.navigation.RouteAnchorState
import app.screens.screenTexts
import app.screens.showScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 29's guidance card (AMap's route engine can't run here, so RideScreenTest never reaches guidance). */
@RunWith(RobolectricTestRunner::class)
class TurnInstructionTest {
    /** With no icon from AMap, the card draws the turn the navigator reported as an arrow. */
    @Test
    fun theGuidanceCardDrawsTheTurnsArrow() {
        val arrows = listOf(RouteAnchorState.STRAIGHT to "↑", RouteAnchorState.LEFT to "↰", RouteAnchorState.RIGHT to "↱", RouteAnchorState.LEFT_BACK to "↰", RouteAnchorState.RIGHT_FRONT to "↱", RouteAnchorState.U_TURN to "↩", RouteAnchorState.ROUNDABOUT to "⟳", RouteAnchorState.NONE to "↑")
        val screen = showScreen { Column { arrows.forEach { TurnInstruction("前方100米", it.first, null, {}, Modifier) } } }
        assertEquals(arrows.map { it.second }, screenTexts(screen).filter { text -> arrows.any { it.second == text } })
    }

    /** The instruction splits into its distance and its action, each with a fallback; a live icon replaces the arrow, a recycled one doesn't. */
    @Test
    fun theCardSplitsTheInstructionAndDropsARecycledIcon() {
        val recycled = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { recycle() }
        val live = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        val screen = showScreen {
            Column {
                TurnInstruction("前方1.5 KM后左转", RouteAnchorState.LEFT, null, {}, Modifier)
                TurnInstruction("沿当前道路直行", RouteAnchorState.STRAIGHT, recycled, {}, Modifier)
                TurnInstruction("前方 200米", RouteAnchorState.RIGHT, live, {}, Modifier)
            }
        }
        assertEquals(listOf("↰", "1.5 KM", "后左转", "↑", "导航中", "沿当前道路直行", "200米", "请按路线骑行"), screenTexts(screen))
    }
}
