package app.ride4

import app.ride2.RideSessionManager3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Рантайм-холдер статистики заезда: точки из очереди [samples] отправляются
 * в [rideSession], итоговое состояние публикуется в [stats].
 */
class RideStatsHolder(@JvmField val rideSession: RideSessionManager3) {

    private companion object {
        /**
         * Once 16 locations are queued, send suspends until the worker takes one.
         */
        const val QUEUE_CAPACITY = 16
    }

    private val tag = "RideStatsHolder"

    /**
     * Writers update statsState; readers get the read-only stats view.
     */
    val statsState = MutableStateFlow(RideStats(0f, 0f, 0L, 0f, false, false))
    val stats = statsState.asStateFlow()

    // Очередь точек ограниченной ёмкости
    val samples = Channel<QueuedLocation>(QUEUE_CAPACITY)

    // Вызывается перед отправкой каждой точки
    val onSample: suspend () -> Unit = { }

    /**
     * Both loops start as soon as the holder is constructed and run on Dispatchers.Default, off
     * the main thread.
     */
    init {
        // supervisor, чтобы падение воркера-коруины не обрушило и слушателя паузы
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope.launch { collectPausedState() }
        scope.launch { updateStats() }
    }

}
