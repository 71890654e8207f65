package app.route

import android.bluetooth.le.ScanResult
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.DefaultTweenSpec
import androidx.compose.material.ripple.RippleIndicationInstance
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.lifecycleScope
import app.binding.EventHandler
import app.binding.PolicyEvent
import app.map.Fail
import app.map.MapController
import app.map.MapOverlayManager
import app.map.Ok
import app.map.OnMappedResult
import app.map.RouteResult
import app.ota.OtaAck
import app.ota.OtaStatus
import app.policy.BindingPolicy
import app.protocol.Frame
import app.ride.ui.PoiPreferenceRepository
import app.ride.ui.SearchHistoryRepository
import app.ride2.RideHeartbeat
import bluetooth2.BleScanner
import app.sort.SortComparator
import app.state.ConnectionState
import app.state.FrameReceived
import app.ride3.RideDevice
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import com.valvivio.novuto.core.data.auth.AuthSession
import com.valvivio.novuto.core.data.auth.AuthSessionRoute
import com.valvivio.novuto.feature.ride.search.HistoryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlin.jvm.internal.Ref

/** Flow collector shared by several call sites; [kind] selects what is done with each emitted value. */
class StateFlowCollector(
    val kind: Int,
    val state: Any,
    val target: Any,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val route = value as RouteResult
                (state as Ref.BooleanRef).element = true
                val pts = route.points
                val controller = target as RoutePlanningCoroutine
                val mgr = controller.mapController
                // A polyline needs at least two points. With fewer points, or with no map, the old
                // line stays, but the distance, duration and planning flag below are still
                // updated.
                if (mgr != null && pts.size >= 2) {
                    controller.markerId?.let { (mgr as MapOverlayManager).removeMarker(it) }
                    controller.markerId = MapController.addPolyline(mgr, pts, 0xFF2B6CFF.toInt(), 18f)
                    if (mgr is MapOverlayManager) {
                        mgr.zoomToFitAll()
                    }
                }
                // isPlanning is cleared in every case, whether or not a line was drawn.
                val next = controller.stateFlow.value.copy(
                    routeDistanceMeters = route.distanceMeters,
                    routeDurationSecs = route.durationSecs,
                    isPlanning = false,
                )
                controller.stateFlow.value = next
                Unit
            }
            1 -> {
                val preferences = value as Preferences
                // A missing key emits false.
                val enabled = preferences[(target as PoiPreferenceRepository).key] as Boolean?
                (state as FlowCollector<Any?>).emit(enabled ?: false)
            }
            2 -> {
                val preferences = value as Preferences
                val repository = target as SearchHistoryRepository
                // A missing key emits an empty list.
                val raw = preferences[repository.key] as String?
                var history: List<HistoryItem> = emptyList()
                if (raw != null) {
                    // Malformed JSON yields an empty list instead of throwing.
                    history = runCatching {
                        repository.json.decodeFromString(ListSerializer(HistoryItem.serializer()), raw)
                    }.getOrDefault(emptyList())
                        .sortedWith(SortComparator(1))
                }
                (state as FlowCollector<Any?>).emit(history)
            }
            3 -> {
                val filteredResult = value as OnMappedResult
                // Ok clears the message and Fail empties the items, so only one of the two holds
                // data.
                when (filteredResult) {
                    is Ok -> {
                        (state as Ref.ObjectRef<Any?>).element = filteredResult.items
                        (target as Ref.ObjectRef<Any?>).element = null
                    }
                    is Fail -> {
                        (state as Ref.ObjectRef<Any?>).element = emptyList<Any?>()
                        (target as Ref.ObjectRef<Any?>).element = filteredResult.message
                    }
                }
            }
            4 -> {
                val session = value as AuthSession
                // target supplies the router and clock, and state receives the boolean result.
                val heartbeat = target as RideHeartbeat
                // The clock is read on each emission, so routing uses the time of that session
                // update. Only a Main route emits true.
                val isMain = heartbeat.router.route(session, (heartbeat.clock.invoke() as Number).toLong()) is AuthSessionRoute.Main
                (state as FlowCollector<Any?>).emit(isMain)
            }
            5 -> {
                // state is the handler, target the policy it is applied to.
                val event = value as PolicyEvent
                (state as EventHandler).handle(target as BindingPolicy, event)
            }
            8 -> {
                val state = value as ConnectionState
                val activity = this.state as ScanBleActivity
                val previous = target as Ref.ObjectRef<Any?>
                if (activity.devicesByAddress.isNotEmpty()) {
                    val updatedDevices = activity.devicesByAddress.values.map { vm ->
                        val nextState = when {
                            // Every row is rewritten. Only the last device shows CONNECTED. The
                            // device being connected shows CONNECTING during CONNECTING or
                            // RECONNECTING and DISCONNECTED otherwise. All other rows show
                            // DISCONNECTED.
                            vm.device.address == activity.lastDeviceAddress && state == ConnectionState.CONNECTED -> ConnectionState.CONNECTED
                            vm.device.address == activity.connectingAddress -> if (state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING) ConnectionState.CONNECTING else ConnectionState.DISCONNECTED
                            else -> ConnectionState.DISCONNECTED
                        }
                        vm.copy(connectionState = nextState)
                    }
                    updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
                    // The list is submitted only when at least one device is known. An empty map
                    // skips the rebuild.
                    activity.adapter.submitList(updatedDevices)
                }
                when (state) {
                    ConnectionState.DISCONNECTED -> {
                        // previous holds the state from the prior emission. Only a drop straight
                        // from CONNECTING or RECONNECTING while an address is pending counts as a
                        // lost connection, which resets every row.
                        val oldState = previous.element
                        if ((oldState == ConnectionState.CONNECTING || oldState == ConnectionState.RECONNECTING) && activity.connectingAddress != null) {
                            activity.connectingAddress = null
                            Toast.makeText(activity, R.string.msg_connection_lost, Toast.LENGTH_SHORT).show()
                            val updatedDevices = activity.devicesByAddress.values.map { vm -> vm.copy(connectionState = ConnectionState.DISCONNECTED) }
                            updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
                            activity.adapter.submitList(updatedDevices)
                        }
                    }
                    ConnectionState.CONNECTED -> {
                        val targetAddress = activity.connectingAddress
                        if (state == ConnectionState.CONNECTED && targetAddress != null) {
                            activity.lastDeviceAddress = targetAddress
                            activity.connectingAddress = null
                            // Scanning stops once a pending connection succeeds.
                            activity.scanJob?.cancel()
                            activity.tvStatus.text = activity.getString(R.string.scan_status_connected)
                            activity.tvHint.visibility = View.GONE
                            Toast.makeText(activity, R.string.msg_connected, Toast.LENGTH_SHORT).show()
                            activity.devicesByAddress[targetAddress]?.let { vm ->
                                val device = vm.device
                                // bleEnabled is set before launching, so connectToDevice starts at
                                // most once while the flag stays true.
                                if (device != null && !activity.bleEnabled) {
                                    activity.bleEnabled = true
                                    activity.lifecycleScope.launch { activity.connectToDevice(device) }
                                }
                            }
                        }
                    }
                    else -> {}
                }
                // This is stored last so the next emission compares against this one.
                previous.element = state
                Unit
            }
            9 -> {
                val frame = (value as FrameReceived).frame
                val commandId = (target as Frame).commandId
                var ack: OtaAck? = null
                // Frames for other command ids are ignored.
                if (frame.commandId == commandId) {
                    val payload = frame.payload
                    if (payload.size == 1) {
                        // The mask reads the byte as unsigned (0..255). Any other payload length
                        // or status code leaves ack null, so nothing is emitted.
                        when (payload[0].toInt() and 0xff) {
                            0 -> ack = OtaAck(commandId, OtaStatus.SUCCESS)
                            1 -> ack = OtaAck(commandId, OtaStatus.FAILURE)
                            // Only command 209 reports that the target is already current
                            2 -> if (commandId == 209) ack = OtaAck(commandId, OtaStatus.ALREADY_CURRENT)
                        }
                    }
                }
                if (ack != null) {
                    (state as FlowCollector<Any?>).emit(ack)
                }
            }
            10 -> {
                // Only results whose name passes the prefix match are emitted as devices.
                val scanResult = value as ScanResult
                // The name falls back to the advertised scan-record name and then to a
                // placeholder. The placeholder still has to pass the prefix check.
                val name = scanResult.device.name ?: scanResult.scanRecord?.deviceName ?: "<unnamed>"
                val deviceName = name.takeIf { BleScanner.matchesPrefix(it) }
                val device = deviceName?.let { RideDevice(scanResult.device.address, it) }
                if (device != null) {
                    (state as FlowCollector<Any?>).emit(device)
                }
            }
            11 -> {
                val targetValue = value as Offset
                val animatable = state as Animatable<Offset, AnimationVector2D>
                // Animate only when both offsets are specified and the vertical position changes.
                // A first unspecified value or a purely horizontal move snaps at once. animateTo
                // runs in the target scope so emit returns without waiting, while snapTo suspends
                // here.
                if (animatable.value.isSpecified && targetValue.isSpecified && animatable.value.y != targetValue.y) {
                    (target as CoroutineScope).launch { animatable.animateTo(targetValue) }
                } else {
                    animatable.snapTo(targetValue)
                }
            }
            12 -> {
                val interaction = value as Interaction
                val scope = target as CoroutineScope
                val instance = this.state as RippleIndicationInstance
                when (interaction) {
                    is PressInteraction.Press -> instance.addRipple(interaction, scope)
                    is PressInteraction.Release -> instance.removeRipple(interaction.press)
                    is PressInteraction.Cancel -> instance.removeRipple(interaction.press)
                    else -> {
                        // Hover, focus and drag are tracked in the state layer's list. Any other
                        // interaction returns without changing it.
                        val stateLayer = instance.stateLayer
                        val interactions = stateLayer.interactions
                        when (interaction) {
                            is HoverInteraction.Enter -> interactions.add(interaction)
                            is HoverInteraction.Exit -> interactions.remove(interaction.enter)
                            is FocusInteraction.Focus -> interactions.add(interaction)
                            is FocusInteraction.Unfocus -> interactions.remove(interaction.focus)
                            is DragInteraction.Start -> interactions.add(interaction)
                            is DragInteraction.Stop -> interactions.remove(interaction.start)
                            is DragInteraction.Cancel -> interactions.remove(interaction.start)
                            else -> return
                        }
                        // The newest interaction still in the list drives the state layer. If a
                        // hover ends while a focus remains, the focus becomes current.
                        val next = interactions.lastOrNull()
                        if (stateLayer.currentInteraction != next) {
                            if (next != null) {
                                val rippleAlpha = stateLayer.rippleAlpha.value
                                val targetAlpha = when (interaction) {
                                    is HoverInteraction.Enter -> rippleAlpha.hoveredAlpha
                                    is FocusInteraction.Focus -> rippleAlpha.focusedAlpha
                                    is DragInteraction.Start -> rippleAlpha.draggedAlpha
                                    else -> 0f
                                }
                                // The fade-in speed depends on the interaction that is now
                                // current. Focus and drag fade in linearly over 45 ms.
                                val incomingSpec: TweenSpec<Float> = when (next) {
                                    is HoverInteraction.Enter -> DefaultTweenSpec
                                    is FocusInteraction.Focus, is DragInteraction.Start -> TweenSpec(durationMillis = 45, easing = LinearEasing)
                                    else -> DefaultTweenSpec
                                }
                                scope.launch { stateLayer.animatedAlpha.animateTo(targetAlpha, incomingSpec) }
                            } else {
                                // The fade-out speed depends on the interaction being left. Only
                                // drag uses its own 150 ms linear fade.
                                val outgoingSpec: TweenSpec<Float> = when (stateLayer.currentInteraction) {
                                    is DragInteraction.Start -> TweenSpec(durationMillis = 150, easing = LinearEasing)
                                    else -> DefaultTweenSpec
                                }
                                scope.launch { stateLayer.animatedAlpha.animateTo(0f, outgoingSpec) }
                            }
                            stateLayer.currentInteraction = next
                        }
                        Unit
                    }
                }
            }
            13 -> {
                try {
                    (state as FlowCollector<Any?>).emit(value)
                } catch (e: Throwable) {
                    (target as Ref.ObjectRef<Throwable?>).element = e
                    // The failure is recorded in target before rethrowing, so the caller can read
                    // it while upstream still sees the exception.
                    throw e
                }
            }
            else -> dispatch((value as Number).toInt())
        }
    }

    /**
     * Called with a subscriber count. START is emitted only the first time the count is above
     * zero, and the flag is never reset. For counts 0, 1, 2, 0, 1 a single START follows the first
     * 1, and later counts, including zero, emit nothing.
     */
    suspend fun dispatch(i: Int) {
        if (i > 0) {
            val started = state as Ref.BooleanRef
            if (!started.element) {
                started.element = true
                (target as FlowCollector<Any?>).emit(SharingCommand.START)
            }
        }
    }
}
