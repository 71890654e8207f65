/*
 * Routes a one-argument callback to one of several handlers picked by kind, casting target and
 * input to the types that branch expects, so a kind paired with the wrong target or input fails
 * with ClassCastException. The branches attach a map controller and redraw the route markers,
 * store a picked age, complete a pending image pick, select a tab, return to MainActivity with a
 * device route, hand over a scanned QR value, start a BLE connection, draw a speed gauge, or zero
 * a float reference. Every branch returns Unit. Kinds 6 and 9 share the same return-to-main steps,
 * and 9 also ends the ride first.
 */
package app.route

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.calibration.BindAccessPolicy
import app.calibration.BlePermissionTask
import app.imagepicker.ImagePicker
import app.injection.AgePickerFragment
import app.map.MapController
import app.map.MapMode
import app.map.MapOverlayManager
import app.bridge3.MainViewModel
import app.bridge3.AppTab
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
import posture.calibration.CalibrationViewModel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class DispatchFunction(val target: Any, val kind: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        when (kind) {
            0 -> {
                val controller = input as MapController
                val viewModel = target as NavigationViewModel
                // The controller is stored first so the marker code below finds a session, and it
                // must also be a MapOverlayManager for the casts there to succeed.
                viewModel.routeSession = controller
                val stateFlow = viewModel.stateFlow
                // Replace the origin marker with one at the current origin
                val origin = stateFlow.value.origin
                if (origin != null) {
                    val session = viewModel.routeSession
                    if (session != null) {
                        val manager = session as MapOverlayManager
                        // The previous marker id is removed before a new one is added, so repeated
                        // calls leave one origin marker, and the new id is kept for the next call.
                        val previousOrigin = viewModel.originMarkerId
                        if (previousOrigin != null) {
                            manager.removeMarker(previousOrigin)
                        }
                        viewModel.originMarkerId = manager.addMarker(origin, MapMode.ROUTE_START)
                    }
                }
                // Replace the destination marker with one at the current destination
                val destination = stateFlow.value.destination
                if (destination != null) {
                    val session = viewModel.routeSession
                    if (session != null) {
                        val manager = session as MapOverlayManager
                        // Same replace-and-remember step for the destination, drawn in
                        // PARKING_SPOT mode.
                        val previousDestination = viewModel.destinationMarkerId
                        if (previousDestination != null) {
                            manager.removeMarker(previousDestination)
                        }
                        viewModel.destinationMarkerId = manager.addMarker(destination, MapMode.PARKING_SPOT)
                    }
                }
                return Unit
            }
            1 -> {
                val age = input as Int
                val result = (target as AgePickerFragment).result
                result.age = age
                return Unit
            }
            2 -> {
                val activity = target as AlbumPickActivity
                val uris = input as List<Uri?>
                val pending = ImagePicker.pendingResult
                if (pending != null) {
                    // Only non-null URIs are passed on, so a list of nulls completes the waiting
                    // result with an empty list.
                    pending.complete(uris.filterNotNull())
                }
                // Clearing the holder keeps a later pick from reaching a result that has already
                // been completed, and the activity finishes whether or not anyone was waiting.
                ImagePicker.pendingResult = null
                activity.finish()
                return Unit
            }
            3 -> {
                val tab = input as AppTab
                (target as MainViewModel).selectTab(tab)
                return Unit
            }
            6 -> {
                val address = input as String?
                val activity = target as CalibratingActivity
                activity.bleReconnectOverlay.markPaused()
                // A null or blank address sets no route, but MainActivity is still brought to the
                // front.
                if (address != null && !address.isBlank()) {
                    RouteHandler.hashRouteFlow.value = "/device/" + Uri.encode(address)
                }
                val intent = Intent(activity, MainActivity::class.java)
                // The running MainActivity's onNewIntent publishes the intent's route in place of the
                // flow's, so the route travels in the intent too.
                if (address != null && !address.isBlank()) intent.putExtra("h5_hash_route", "/device/" + Uri.encode(address))
                // CLEAR_TOP with SINGLE_TOP reuses the existing MainActivity and removes
                // activities above it, so the intent arrives through onNewIntent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(intent)
                activity.finish()
                return Unit
            }
            7 -> {
                val activity = target as QrScanActivity
                val barcodes = input as List<Barcode>
                // The first barcode with a non-blank raw value wins, so for raw values null, "  ",
                // "X" the result is "X"; with none, nothing is delivered and the scanner stays
                // open.
                var firstValidValue: String? = null
                for (barcode in barcodes) {
                    val rawValue = barcode.getRawValue()
                    if (rawValue != null && !rawValue.isBlank()) {
                        firstValidValue = rawValue
                        break
                    }
                }
                if (firstValidValue != null) {
                    // Hand the scanned value to whoever is waiting for it
                    var delivered = false
                    // The lock keeps reading and completing pendingScan together; if complete
                    // returns false, the activity stays open.
                    synchronized(BindAccessPolicy.lock) {
                        val pendingScan = BindAccessPolicy.pendingScan
                        if (pendingScan != null && pendingScan.complete(firstValidValue)) {
                            delivered = true
                        }
                    }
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
                // The permission task runs in the activity's lifecycle scope, so it is cancelled
                // when the activity is destroyed.
                activity.lifecycleScope.launch { BlePermissionTask(activity, device).run() }
                return Unit
            }
            9 -> {
                val address = input as String?
                val activity = target as PostureCalibrationActivity
                (activity.stateViewModel as OverlayViewModel).overlay.markPaused()
                (activity.calibrationViewModel as CalibrationViewModel).endRide()
                if (address != null && !address.isBlank()) {
                    RouteHandler.hashRouteFlow.value = "/device/" + Uri.encode(address)
                }
                val intent = Intent(activity, MainActivity::class.java)
                if (address != null && !address.isBlank()) intent.putExtra("h5_hash_route", "/device/" + Uri.encode(address))
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                activity.startActivity(intent)
                activity.finish()
                return Unit
            }
            15 -> {
                val scope = input as DrawScope
                val trackWidth = with(scope) { 4.dp.roundToPx() }
                // The gauge circle is the shorter side minus 20dp, centred horizontally and 10dp
                // from the top; at density 1 a 300×200 px area gives diameter 180, inset 60 and
                // top 10.
                val diameter = Math.min(scope.size.width, scope.size.height) - with(scope) { 20.dp.roundToPx() }
                val horizontalInset = (scope.size.width - diameter) / 2.0f
                val top = with(scope) { 10.dp.roundToPx() }
                val size = Size(diameter, diameter)
                val topLeft = Offset(horizontalInset, top.toFloat())
                val track = Color(0xFF3A4148L)
                // The grey track is the upper half circle, starting at 180° and sweeping 180°
                // clockwise.
                scope.drawArc(track, 180f, 180f, false, topLeft, size, 1f, Stroke(trackWidth.toFloat(), cap = StrokeCap.Round))

                // Speed is divided by 60 and kept within 0 and 1. A result of 0.5 gives a 90°
                // sweep.
                val progress = ((target as FreeRideSnapshot).speedKmh.toFloat() / 60f).coerceIn(0f, 1f)
                // At 30 km/h progress is 0.5 and the sweep is 90°; at 75 km/h progress is clamped
                // to 1 and the sweep is 180°.
                val sweep = 180f * progress
                // At zero speed neither the accent arc nor the end dot is drawn.
                if (sweep > 0f) {
                    val accent = Color(0xFF3D9BFFL)
                    scope.drawArc(accent, 180f, sweep, false, topLeft, size, 1f, Stroke(trackWidth.toFloat(), cap = StrokeCap.Round))
                    val radius = diameter / 2f
                    // The dot sits at the end of the accent arc; with y pointing down, cos and sin
                    // match drawArc's clockwise angles, so a 90° sweep gives 270° and places the
                    // dot at the top centre of the circle.
                    val angle = Math.toRadians(180.0 + sweep)
                    val dotX = horizontalInset + radius + (radius * Math.cos(angle)).toFloat()
                    val dotY = top + radius + (radius * Math.sin(angle)).toFloat()
                    scope.drawCircle(
                        Color.White,
                        with(scope) { 5.dp.toPx() },
                        Offset(dotX, dotY),
                    )
                }
                return Unit
            }
            else -> {
                (target as Ref.FloatRef).element = 0f
                return Unit
            }
        }
    }
}
