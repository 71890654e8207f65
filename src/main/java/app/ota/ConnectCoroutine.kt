package app.ota

import app.flow.BoundFlow
import app.flow.SelectorFlow
import bluetooth2.RideBleManager
import scooter.link.RideFrame

class ConnectCoroutine(
    private val owner: OtaUpgradeManager,
    private val retryEnabled: Boolean,
    private val delayMillis: Long,
    private val forceFlag: Boolean,
    private val request: RideFrame
) {
    suspend operator fun invoke(): DismissListener? {
        val first = HandleContinuation((owner.bleManager as RideBleManager).frames, delayMillis)
        val selected = t4.x_2(first, ReplyLambda(forceFlag, request, owner, null), 3)
        val firstAttempt = BoundFlow(selected, request, 3)
        val lostConnection = SelectorFlow(firstAttempt, 7)
        val connectedState = SelectorFlow((owner.bleManager as RideBleManager).connectionState, 5)
        val firstResult = t4.s_2.p(lostConnection, SelectorFlow(connectedState, 8))
        // Only with retry enabled does owner.events join the frame reply and connection-state
        // flows.
        if (retryEnabled) {
            val retry = SelectorFlow(owner.events, 6)
            return t4.s_2.l(t4.s_2.p(firstResult, SelectorFlow(retry, 9))) as DismissListener?
        }
        return t4.s_2.l(firstResult) as DismissListener?
    }
}
