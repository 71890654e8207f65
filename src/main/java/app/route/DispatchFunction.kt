package app.route

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.a0_2
import app.calibration.BindAccessPolicy
import app.calibration.BlePermissionTask
import app.imagepicker.ImagePicker
import app.map.MapController
import app.map.MapMode
import app.map.MapOverlayManager
import app.bridge3.MainViewModel
import app.bridge3.TabItem
import app.navigation2.RouteHandler
import app.ride2.OverlayViewModel
import app.ride3.RideDevice
import app.ride6.FreeRideSnapshot
import com.google.mlkit.vision.barcode.common.Barcode
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.ble.CalibratingActivity
import com.valvivio.novuto.ble.QrScanActivity
import com.valvivio.novuto.ble.ScanBleActivity
import com.valvivio.novuto.calibration.PostureCalibrationActivity
import com.valvivio.novuto.media.AlbumPickActivity
import functional.ActionCallback
import posture.calibration.CalibrationViewModel
import q4.z_2
import java.util.Locale
import java.util.concurrent.Callable
import androidx.room.AmbiguousColumnResolver
import androidx.room.CoroutinesRoom
import androidx.room.RoomConnectionManager
import androidx.room.RoomSQLiteQuery
import androidx.room.support.AutoClosingRoomOpenHelper

/**
 * Dispatches on kind, and each kind fixes the runtime types of target and input. A kind paired
 * with other types throws ClassCastException at the cast.
 */
class DispatchFunction(val target: Any, val kind: Int) : ActionCallback {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val controller = input as MapController
                val viewModel = target as NavigationViewModel
                // The controller is stored first because the marker steps below read it back
                // through routeSession. The controller must also implement MapOverlayManager.
                viewModel.routeSession = controller
                val stateFlow = viewModel.stateFlow
                // Replace the origin marker with one at the current origin
                val origin = stateFlow.value.origin
                // With no origin, any existing origin marker stays on the map and its id is kept.
                if (origin != null) {
                    val session = viewModel.routeSession
                    if (session != null) {
                        val manager = session as MapOverlayManager
                        val previousOrigin = viewModel.originMarkerId
                        if (previousOrigin != null) {
                            manager.removeMarker(previousOrigin)
                        }
                        viewModel.originMarkerId = manager.addMarker(origin, MapMode.ROUTE_START)
                    }
                }
                // Replace the destination marker with one at the current destination
                val destination = stateFlow.value.destination
                // With no destination, the existing destination marker and its id are left as they
                // are.
                if (destination != null) {
                    val session = viewModel.routeSession
                    if (session != null) {
                        val manager = session as MapOverlayManager
                        val previousDestination = viewModel.destinationMarkerId
                        if (previousDestination != null) {
                            manager.removeMarker(previousDestination)
                        }
                        viewModel.destinationMarkerId = manager.addMarker(destination, MapMode.PARKING_SPOT)
                    }
                }
                return Unit
            }
            2 -> {
                val activity = target as AlbumPickActivity
                val uris = input as List<Uri?>
                // Any waiting receiver gets the picked URIs once and is then cleared, so a later
                // pick cannot reach it. The activity finishes whether or not a receiver was
                // waiting.
                val pending = ImagePicker.contextLocal
                if (pending != null) {
                    (pending as q4.p_2).V(uris)
                }
                ImagePicker.contextLocal = null
                activity.finish()
                return Unit
            }
            3 -> {
                val tab = input as TabItem
                (target as MainViewModel).selectTab(tab)
                return Unit
            }
            4 -> {
                val collection = target as S3.a_2<*>
                // The identity check keeps a collection that contains itself from recursing
                // forever in toString. A null element prints as "null".
                return if (input === collection) "(this Collection)" else input.toString()
            }
            5 -> {
                val entry = input as Map.Entry<*, *>
                val map = target as S3.e_2<*, *>
                val key = entry.key
                // The same self-reference guard applies to keys and values. A map holding itself
                // under key "k" renders "k=(this Map)".
                val keyString = if (key === map) "(this Map)" else key.toString()
                val value = entry.value
                val valueString = if (value === map) "(this Map)" else value.toString()
                return "$keyString=$valueString"
            }
            6 -> {
                val address = input as String?
                val activity = target as CalibratingActivity
                activity.bleReconnectOverlay.dismiss()
                // Uri.encode escapes the address for the path, so "AA:BB" becomes
                // "/device/AA%3ABB".
                if (address != null && !o4.g_2.y0(address)) {
                    RouteHandler.hashRouteFlow.j("/device/" + Uri.encode(address))
                }
                val intent = Intent(activity, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and drops the activities
                // above it, rather than stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(intent)
                activity.finish()
                return Unit
            }
            7 -> {
                val activity = target as QrScanActivity
                val barcodes = input as List<Barcode>
                var firstValidValue: String? = null
                // Only the first barcode with a usable raw value counts, and the rest are ignored.
                for (barcode in barcodes) {
                    val rawValue = barcode.getRawValue()
                    if (rawValue != null && !o4.g_2.y0(rawValue)) {
                        firstValidValue = rawValue
                        break
                    }
                }
                if (firstValidValue != null) {
                    // Hand the scanned value to whoever is waiting for it
                    var delivered = false
                    // The lock is held while pendingScan is read and called, so it cannot be
                    // swapped between the null check and the call.
                    synchronized(BindAccessPolicy.lock) {
                        val pendingScan = BindAccessPolicy.pendingScan
                        if (pendingScan != null && pendingScan.V(firstValidValue)) {
                            delivered = true
                        }
                    }
                    // If there is no receiver or it declines the value, the activity stays open so
                    // scanning can continue.
                    if (delivered) activity.finish()
                }
                return Unit
            }
            8 -> {
                val activity = target as ScanBleActivity
                val device = input as RideDevice
                // Only start a connection when none is already in progress
                val attemptKey = activity.pendingDevice ?: activity.connectingAddress
                if (attemptKey != null) return Unit
                z_2.w(a0_2.i(activity), null, null, BlePermissionTask(activity, device, null), 3)
                return Unit
            }
            9 -> {
                val address = input as String?
                val activity = target as PostureCalibrationActivity
                (activity.stateViewModel.value as OverlayViewModel).overlay.dismiss()
                (activity.calibrationViewModel.value as CalibrationViewModel).endRide()
                // This is the same return path as kind 6, except the calibration ride is ended
                // first.
                if (address != null && !o4.g_2.y0(address)) {
                    RouteHandler.hashRouteFlow.j("/device/" + Uri.encode(address))
                }
                val intent = Intent(activity, MainActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(intent)
                activity.finish()
                return Unit
            }
            // Kinds 10 to 14 pass target and input unchanged to library helpers.
            10 -> {
                val solutionRef = target as kotlin.jvm.internal.x_2<*>
                return AmbiguousColumnResolver.c(solutionRef, input as List<*>)
            }
            11 -> {
                val callable = target as Callable<*>
                val continuation = input as q2.a_2
                return CoroutinesRoom.Companion.a(callable, continuation)
            }
            12 -> {
                val manager = target as RoomConnectionManager
                val connection = input as r2.a_2
                return RoomConnectionManager.a(manager, connection)
            }
            13 -> {
                val query = target as RoomSQLiteQuery
                val program = input as q2.c_2
                return RoomSQLiteQuery.b(query, program)
            }
            14 -> {
                val locale = target as Locale
                val connection = input as r2.a_2
                return AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase.u(locale, connection)
            }
            15 -> {
                val scope = input as G0.d_2
                val trackWidth = scope.y(4)
                // Worked example: width 300, height 200 and y(20) of 20 give diameter 180, with
                // horizontalInset 60 to centre it.
                val diameter = Math.min(D0.f_2.d(scope.e()), D0.f_2.b(scope.e())) - scope.y(20)
                val horizontalInset = (D0.f_2.d(scope.e()) - diameter) / 2.0f
                val top = scope.y(10)
                val size = a.a_2.b(diameter, diameter)
                val topLeft = S3.D_2.g(horizontalInset, top.toFloat())
                val track = E0.n_2.c(0xFF3A4148L)
                // Starting at 180° and sweeping 180° draws the upper half circle as the background
                // track.
                scope.J(track, 180f, 180f, topLeft, size, 1f, G0.g_2(trackWidth.toFloat(), 0f, 1, 0, 26), null, 3)

                // Speed is divided by 60 and passed with 0 and 1 to N2.f_2.x. A result of 0.5
                // gives a 90° sweep.
                val progress = N2.f_2.x(
                    (target as FreeRideSnapshot).speedKmh.toFloat() / 60f, 0f, 1f
                )
                val sweep = 180f * progress
                // At zero sweep neither the accent arc nor the end dot is drawn.
                if (sweep > 0f) {
                    val accent = E0.n_2.c(0xFF3D9BFFL)
                    scope.J(accent, 180f, sweep, topLeft, size, 1f, G0.g_2(trackWidth.toFloat(), 0f, 1, 0, 26), null, 3)
                    val radius = diameter / 2f
                    // The dot sits at the arc's end. For a 90° sweep the angle is 270°, so cos is
                    // 0 and sin is -1, putting the dot at (inset + radius, top), the top centre.
                    val angle = Math.toRadians(180.0 + sweep)
                    val dotX = horizontalInset + radius + (radius * Math.cos(angle)).toFloat()
                    val dotY = top + radius + (radius * Math.sin(angle)).toFloat()
                    G0.d_2.H(
                        scope,
                        E0.r_2.c,
                        scope.y(5),
                        S3.D_2.g(dotX, dotY),
                        null,
                        120
                    )
                }
                return Unit
            }
            else -> {
                (target as kotlin.jvm.internal.u_2).a = 0f
                return Unit
            }
        }
    }
}
