/*
 * Holds the BLE client, scope, job handles and flags used for a ride session's reconnect handling.
 * It runs two collectors that pass connection states and BLE messages to ConnectionStateCollector
 * instances tagged 0 and 1.
 */
package app.ride2

import app.ride3.BleClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class RideSessionManager2(
	internal val bleClient: BleClient,
	announcer: FeedbackPlayer,
	internal val scope: CoroutineScope
) {
	internal var sessionJob: Job? = null
	internal val timeoutMs = 60_000L
	internal var connectJob: Job? = null
	internal var watchdogJob: Job? = null

	private var mainDispatcher: CoroutineDispatcher? = null
	private var ioDispatcher: CoroutineDispatcher? = null

	internal val isRunning = AtomicBoolean(false)
	internal val isConnecting = AtomicBoolean(false)

	var onConnected: suspend () -> Unit = {}
	var onDisconnected: suspend () -> Unit = {}

	/** Runs both collectors until the loop's job is cancelled. */
	suspend fun runReconnectLoop(): Nothing = coroutineScope {
		// The state collector runs as a child coroutine; if either collector throws,
		// coroutineScope cancels the other and rethrows.
		launch { collectConnectionState() }
		collectAnnouncements()
	}

	suspend fun collectConnectionState(): Nothing {
		bleClient.connectionStateFlow.collect(
			ConnectionStateCollector(this, 0)
		)
	}

	suspend fun collectAnnouncements(): Nothing {
		bleClient.messages.collect(
			ConnectionStateCollector(this, 1)
		)
	}
}
