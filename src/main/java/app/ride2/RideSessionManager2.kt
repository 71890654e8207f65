package app.ride2

import app.ride3.BleClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean

class RideSessionManager2(
	private val bleClient: BleClient,
	announcer: FeedbackPlayer,
	private val scope: CoroutineScope
) {
	private var sessionJob: Job? = null
	private val timeoutMs = 60_000L

	private var mainDispatcher: CoroutineDispatcher? = null
	private var ioDispatcher: CoroutineDispatcher? = null

	private val isRunning = AtomicBoolean(false)
	private val isConnecting = AtomicBoolean(false)

	var onConnected: suspend () -> Unit = {}
	var onDisconnected: suspend () -> Unit = {}

	/**
	 * Neither collector returns normally. Each runs until its coroutine is cancelled or the flow
	 * throws.
	 */
	suspend fun collectConnectionState(): Nothing {
		// The second argument picks the handling: 0 for connection states here, 1 for messages
		// below.
		bleClient.connectionStateFlow.collect(
			BleFlowCollector(this, 0)
		)
	}

	suspend fun collectAnnouncements(): Nothing {
		bleClient.messageFlow.collect(
			BleFlowCollector(this, 1)
		)
	}
}
