package app.ride6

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
}
