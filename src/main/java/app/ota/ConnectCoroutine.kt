package app.ota

import app.ride3.ConnectionState
import app.ride3.OtaTransportFrame
import bluetooth2.RideBleManager
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import scooter.link.RideFrame

class ConnectCoroutine(
    private val owner: OtaUpgradeManager,
    private val retryEnabled: Boolean,
    private val delayMillis: Long,
    private val forceFlag: Boolean,
    private val request: RideFrame
) {
    suspend operator fun invoke(): OtaResponse {
        // delayMillis carries the upgrade's session number: ThrottledFlow lets only its replies through.
        val first = ThrottledFlow((owner.connection as RideBleManager).otaQueue, delayMillis)
        val selected = first.onEach(ReplyLambda(forceFlag, request, owner, null) as suspend (OtaTransportFrame) -> Unit)
        val firstAttempt = selected.filter { it.frame.commandId == request.commandId }
        val lostConnection = firstAttempt.mapNotNull { reply ->
            val payload = reply.frame.payload
            // One status byte: 0 accepted, 1 rejected; 2 (already current) only on the start frame.
            val status = if (payload.size != 1) null else when (payload[0].toInt() and 0xff) {
                0 -> OtaStatus.SUCCESS
                1 -> OtaStatus.FAILURE
                2 -> if (request.commandId == 209) OtaStatus.ALREADY_CURRENT else null
                else -> null
            }
            when (status) {
                OtaStatus.SUCCESS -> OtaResponse.Accepted
                OtaStatus.FAILURE -> OtaResponse.Rejected
                // Invalid stands for "already current"; any other reply is dropped and the wait goes on.
                OtaStatus.ALREADY_CURRENT -> OtaResponse.Invalid
                null -> null
            }
        }
        val connectedState = (owner.connection as RideBleManager).connectionStateFlow.filter { it != ConnectionState.CONNECTED }
        val firstResult = merge(lostConnection, connectedState.map { OtaResponse.TimeoutOrDisconnected })
        // Only with retry enabled does a cancel request (owner.busyFlow) join the frame reply and
        // connection-state flows, as Cancelled.
        if (retryEnabled) {
            val retry = owner.busyFlow.filter { it }
            return merge(firstResult, retry.map { OtaResponse.Cancelled }).first()
        }
        return firstResult.first()
    }
}
