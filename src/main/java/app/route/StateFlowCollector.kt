/*
 * Implements one flow collector whose integer kind picks how each emitted value is handled, so the
 * same class serves route drawing, preference reads, search history, filtered results, session
 * routing, policy events, two screen-state observers, BLE connection updates, OTA acknowledgements
 * and BLE scan filtering. The two untyped fields change meaning with kind: state may be a
 * downstream collector, a Ref holder, a button or an activity, and target supplies the repository,
 * controller, activity or frame that the branch reads. Each branch casts value and the fields to
 * the types it expects, so pairing a kind with the wrong flow or fields fails with a
 * ClassCastException at the first emission.
 */
package app.route

import android.bluetooth.le.ScanResult
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.lifecycleScope
import app.binding.EventHandler
import app.binding.PolicyEvent
import auth.login.BindErrorState
import auth.login.BindPhoneLoading
import auth.login.BindUiState as BindPhoneState
import auth.login.LoadingSmsState
import auth.login.ResetPasswordError
import auth.login.ResetPasswordState
import auth.login.ResetPasswordSuccess
import auth.login.SuccessBindState
import app.map.FailureResult as Fail
import app.map.MapController
import app.map.MapOverlayManager
import app.map.SuccessResult as Ok
import app.map.DisconnectAction as OnMappedResult
import app.map.RouteResult
import app.ota.OtaAck
import app.ota.OtaStatus
import app.policy.BindingPolicy
import scooter.link.RideFrame as Frame
import app.ride.ui.PoiPreferenceRepository
import app.ride.ui.SearchHistoryRepository
import app.ride2.RideHeartbeat
import bluetooth2.BleScanner
import app.sort.SortComparator
import app.ride3.ConnectionState
import app.ride3.FrameReceived
import app.ride3.RideDevice
import com.valvivio.novuto.BindPhoneActivity
import com.valvivio.novuto.ForgotPasswordActivity
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.ble.ScanBleActivity
import com.valvivio.novuto.core.data.auth.AuthSession
import com.valvivio.novuto.core.data.auth.AuthSessionRoute
import com.valvivio.novuto.feature.ride.search.HistoryItem
import com.valvivio.novuto.guide.GuideActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlin.jvm.internal.Ref

/** Flow collector shared by several call sites; [kind] selects what is done with each emitted value. */
class StateFlowCollector(
    val kind: Int,
    val state: Any,
    val target: Any,
) : FlowCollector<Any?> {
    /**
     * Dispatches only on kind; a kind with no branch here ignores the value without error.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // The shared BooleanRef is set before any drawing, so it records that a route
                // result arrived even when the route has fewer than two points or no map
                // controller exists.
                val route = value as RouteResult
                (state as Ref.BooleanRef).element = true
                val pts = route.points
                val controller = target as RoutePlanningCoroutine
                val mgr = controller.mapController
                // A polyline needs at least two points; with a null controller or a one-point
                // route the old line stays on the map, but the distance and duration below are
                // still published.
                if (mgr != null && pts.size >= 2) {
                    // Removes the previously drawn line first so markerId tracks a single route
                    // polyline.
                    controller.markerId?.let { mgr.removeMarker(it) }
                    // Draws with width 18 and an opaque ARGB colour; the returned id is kept so
                    // the next route can remove this line.
                    controller.markerId = mgr.addPolyline(pts, 18f, 0xFF2B6CFF.toInt())
                    // Only the overlay manager subtype offers zoomToFitAll; other controllers keep
                    // their current camera.
                    if (mgr is MapOverlayManager) {
                        mgr.zoomToFitAll()
                    }
                }
                // Copying the current state keeps unrelated fields and clears the calculating flag
                // together with the new totals.
                val next = controller.stateFlow.value.copy(
                    routeDistanceMeters = route.distanceMeters,
                    routeDurationSecs = route.durationSecs,
                    isCalculatingRoute = false,
                )
                controller.stateFlow.value = next
                Unit
            }
            1 -> {
                val preferences = value as Preferences
                // A missing key reads as null and is emitted as false, so privacy mode defaults to
                // off.
                val enabled = preferences[(target as PoiPreferenceRepository).privacyModeKey] as Boolean?
                (state as FlowCollector<Any?>).emit(enabled ?: false)
            }
            2 -> {
                val preferences = value as Preferences
                val repository = target as SearchHistoryRepository
                val raw = preferences[repository.historyKey] as String?
                var history: List<HistoryItem> = emptyList()
                // With no stored entry the list stays empty; malformed JSON is caught by
                // runCatching and also yields an empty list instead of failing the flow, and the
                // decoded entries are then ordered by SortComparator(1).
                if (raw != null) {
                    history = runCatching {
                        repository.json.decodeFromString(ListSerializer(HistoryItem.serializer()), raw)
                    }.getOrDefault(emptyList())
                        .sortedWith(SortComparator(1))
                }
                (state as FlowCollector<Any?>).emit(history)
            }
            3 -> {
                // Success stores the items and clears the message; failure stores an empty list
                // and the message, so after either case the two holders describe only the latest
                // result.
                val filteredResult = value as OnMappedResult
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
                val session = value as AuthSession?
                val heartbeat = target as RideHeartbeat
                // Routes the session, which may be null, using the clock value converted to a
                // long; only a Main route emits true, and every other route emits false.
                val isMain = heartbeat.router.route(session, (heartbeat.clock.invoke() as Number).toLong()) is AuthSessionRoute.Main
                (state as FlowCollector<Any?>).emit(isMain)
            }
            5 -> {
                // Forwards each policy event, together with the binding policy from target, to the
                // handler held in state.
                val event = value as PolicyEvent
                (state as EventHandler).handle(target as BindingPolicy, event)
            }
            6 -> {
                val state = value as BindPhoneState
                // The button is disabled while loading and re-enabled on error and on any other
                // state.
                val btnLoginOneKey = this.state as Button
                when (state) {
                    is BindPhoneLoading -> btnLoginOneKey.setEnabled(false)
                    is SuccessBindState -> {
                        val activity = target as BindPhoneActivity
                        // Clears the success state in the view model before navigating away.
                        activity.viewModel.resetBindState()
                        // New users, flagged by an intent extra that defaults to false, go to the
                        // guide with completion destination 1; everyone else goes straight to the
                        // main screen.
                        val isNewUser = activity.getIntent().getBooleanExtra("novuto.bind.is_new_user", false)
                        val intent = if (isNewUser) {
                            Intent(activity, GuideActivity::class.java)
                                .putExtra("novuto.guide.completion_destination", 1)
                        } else {
                            Intent(activity, MainActivity::class.java)
                        }
                        activity.startActivity(intent)
                        // Finishing after startActivity removes this screen from the back stack.
                        activity.finish()
                    }
                    is BindErrorState -> {
                        val activity = target as BindPhoneActivity
                        Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                        // The error is shown once in a toast, then cleared from the view model
                        // before the button is re-enabled.
                        activity.viewModel.resetBindState()
                        btnLoginOneKey.setEnabled(true)
                    }
                    else -> btnLoginOneKey.setEnabled(true)
                }
                Unit
            }
            7 -> {
                val state = value as ResetPasswordState
                val btnLoginOneKey = this.state as Button
                when (state) {
                    is LoadingSmsState -> btnLoginOneKey.setEnabled(false)
                    is ResetPasswordSuccess -> {
                        val activity = target as ForgotPasswordActivity
                        activity.viewModel.resetSmsState()
                        // Shows a fixed confirmation message, then closes this screen.
                        Toast.makeText(activity, "密码重置成功，请登录", Toast.LENGTH_SHORT).show()
                        activity.finish()
                    }
                    is ResetPasswordError -> {
                        val activity = target as ForgotPasswordActivity
                        Toast.makeText(activity, state.message, Toast.LENGTH_SHORT).show()
                        activity.viewModel.resetSmsState()
                        btnLoginOneKey.setEnabled(true)
                    }
                    else -> btnLoginOneKey.setEnabled(true)
                }
                Unit
            }
            8 -> {
                val state = value as ConnectionState
                val activity = this.state as ScanBleActivity
                val previous = target as Ref.ObjectRef<Any?>
                // Every listed device is recomputed: the last device stays CONNECTED only while
                // the state is CONNECTED, the pending device shows CONNECTING during connecting or
                // reconnecting, and all others show DISCONNECTED. For example, RECONNECTING with
                // pending address B and last address A marks B CONNECTING and A DISCONNECTED.
                if (activity.devicesByAddress.isNotEmpty()) {
                    val updatedDevices = activity.devicesByAddress.values.map { vm ->
                        val nextState = when {
                            vm.device.address == activity.lastDeviceAddress && state == ConnectionState.CONNECTED -> ConnectionState.CONNECTED
                            vm.device.address == activity.connectingAddress -> if (state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING) ConnectionState.CONNECTING else ConnectionState.DISCONNECTED
                            else -> ConnectionState.DISCONNECTED
                        }
                        vm.copy(connectionState = nextState)
                    }
                    // Writes the copies back into the map and submits the same list to the
                    // adapter.
                    updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
                    activity.adapter.submitList(updatedDevices)
                }
                when (state) {
                    ConnectionState.DISCONNECTED -> {
                        val oldState = previous.element
                        // Reaching DISCONNECTED straight after CONNECTING or RECONNECTING while an
                        // address is pending counts as a lost connection: the pending address is
                        // cleared, a toast is shown and every device is marked DISCONNECTED.
                        if ((oldState == ConnectionState.CONNECTING || oldState == ConnectionState.RECONNECTING) && activity.connectingAddress != null) {
                            activity.connectingAddress = null
                            Toast.makeText(activity, R.string.msg_connection_lost, Toast.LENGTH_SHORT).show()
                            val updatedDevices = activity.devicesByAddress.values.map { vm -> vm.copy(connectionState = ConnectionState.DISCONNECTED) }
                            updatedDevices.forEach { activity.devicesByAddress[it.device.address] = it }
                            activity.adapter.submitList(updatedDevices)
                        }
                    }
                    ConnectionState.CONNECTED -> {
                        // On CONNECTED with a pending target, the target becomes the last device,
                        // scanning stops and the status views switch to the connected text.
                        val targetAddress = activity.connectingAddress
                        if (state == ConnectionState.CONNECTED && targetAddress != null) {
                            activity.lastDeviceAddress = targetAddress
                            activity.connectingAddress = null
                            activity.scanJob?.cancel()
                            activity.tvStatus.text = activity.getString(R.string.scan_status_connected)
                            activity.tvHint.visibility = View.GONE
                            Toast.makeText(activity, R.string.msg_connected, Toast.LENGTH_SHORT).show()
                            activity.devicesByAddress[targetAddress]?.let { vm ->
                                val device = vm.device
                                // The bleEnabled flag stops a repeated CONNECTED emission from
                                // launching a second connectToDevice while the flag stays true.
                                if (device != null && !activity.bleEnabled) {
                                    activity.bleEnabled = true
                                    activity.lifecycleScope.launch { activity.connectToDevice(device) }
                                }
                            }
                        }
                    }
                    else -> {}
                }
                // Stored after both branches so the next emission compares against this state.
                previous.element = state
                Unit
            }
            9 -> {
                val frame = value as FrameReceived
                // Frames carrying any other command id, and payloads that are not exactly one
                // byte, produce no acknowledgement.
                val commandId = (target as Frame).commandId
                var ack: OtaAck? = null
                if (frame.commandId == commandId) {
                    val payload = frame.payload
                    if (payload.size == 1) {
                        // The single byte is read unsigned; for example 0x01 gives FAILURE, and
                        // any value other than 0, 1 or 2 gives no acknowledgement.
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
                val scanResult = value as ScanResult
                // The name falls back from the device name to the advertised record name, then to
                // a fixed placeholder, and the placeholder is still passed to the prefix check.
                val name = scanResult.device.name ?: scanResult.scanRecord?.deviceName ?: "<unnamed>"
                // Results whose name fails BleScanner.matchesPrefix are dropped without emitting
                // anything.
                val deviceName = name.takeIf { BleScanner.matchesPrefix(it) }
                val device = deviceName?.let { RideDevice(scanResult.device.address, it) }
                if (device != null) {
                    (state as FlowCollector<Any?>).emit(device)
                }
            }
            // Kinds 11 to 13 and the rest were library collectors R8 merged in (Compose's
            // magnifier and ripple, catch, SharingStarted): set aside in StateFlowCollectorLibraryParts.kt.
        }
    }
}
