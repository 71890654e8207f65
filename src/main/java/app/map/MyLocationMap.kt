/*
 * Hosts an AMap MapView in Compose and draws the user's position marker on it. MyLocationMap keeps
 * one MapView per composition and forwards the host lifecycle to it. It hands the view, the marker
 * icon and the callbacks to RecenterCoroutine and MapViewFactory. Marker, bearing and arrow-icon
 * state live on the shared TrackingController object, so the teardown effect here and
 * updateMyLocationMarker read and write the same fields. updateMyLocationMarker places or moves
 * the marker for each fix, and while navigating it steers the camera through moveCameraTo.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import kotlinx.coroutines.CoroutineScope

@Composable
fun MyLocationMap(
    modifier: Modifier,
    animated: Boolean = true,
    zoom: Float = 14f,
    enabled: Boolean = false,
    onStart: ((GeoPoint) -> Unit)? = null,
    onFinish: ((GpsSignalStatus) -> Unit)? = null,
    onMapClick: (() -> Unit)? = null,
    onMapReady: (MapController) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val mapView = remember { MapView(context) }
    // Lets the mapView disposal read the owner as it is at dispose time, because that effect is
    // keyed only on mapView and would otherwise capture the first owner.
    val currentOwner = rememberUpdatedState(owner)

    // Built once per composition, so a later change of animated does not redraw it. The white disk
    // has radius 0.38*72 + 0.12*72 = 36 px and fills the 72 px bitmap. The accent disk of about
    // 27.4 px sits over it, leaving a white ring about 8.6 px wide. Without animated the icon is
    // null.
    val locationIcon = remember {
        if (animated) {
            val size = 72
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val half = size / 2f
            val ringRadius = size * 0.38f
            val strokeWidth = size * 0.12f
            val whiteFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
            canvas.drawCircle(half, half, ringRadius + strokeWidth, whiteFill)
            val accentFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0877FF"); style = Paint.Style.FILL }
            canvas.drawCircle(half, half, ringRadius, accentFill)
            BitmapDescriptorFactory.fromBitmap(bmp)
        } else null
    }

    // Forward the host lifecycle to the MapView
    DisposableEffect(owner) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> {}
            }
        }
        // Keyed on owner, so a new owner removes the old observer before this one is added;
        // ON_CREATE, ON_START and ON_STOP are not forwarded.
        owner.lifecycle.addObserver(lifecycleObserver)
        onDispose { owner.lifecycle.removeObserver(lifecycleObserver) }
    }
    // Once this map leaves, fixes go straight to the tracking callback (TrackingController's
    // no-map branch) rather than to a detached view; a map that took over meanwhile stays.
    DisposableEffect(mapView) {
        onDispose {
            if (TrackingController.mapView === mapView) TrackingController.mapView = null
            // A destroyed host has already forwarded ON_DESTROY to the MapView.
            if (currentOwner.value.lifecycle.currentState != Lifecycle.State.DESTROYED) mapView.onDestroy()
        }
    }

    // Runs only when tracking is off on an animated map. It removes the marker at most once, with
    // markerGone guarding against clearing the map again, resets the bearing fields to 0, recycles
    // the cruise arrow bitmap and lets the screen sleep.
    LaunchedEffect(animated, enabled) {
        if (!animated || enabled) return@LaunchedEffect
        TrackingController.cancelAnimator()
        TrackingController.stopArrowRotation()
        mapView.map?.uiSettings?.setGestureScaleByMapCenter(true)
        if (!TrackingController.markerGone) {
            // clear() removes every overlay, so the marker reference is dropped as well, which
            // makes the next fix add a fresh marker.
            mapView.map?.clear()
            TrackingController.marker = null
            TrackingController.markerGone = true
        }
        TrackingController.lastVisualBearing = 0f
        TrackingController.targetBearing = 0f
        TrackingController.currentRotationSpeed = 0f
        TrackingController.cruiseArrowIcon?.recycle()
        TrackingController.cruiseArrowIcon = null
        keepScreenOn(context, false)
    }

    // Tracking follows enabled after the map is built too (a permission granted on the screen).
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(animated, enabled, block = RecenterCoroutine(animated, enabled, context, mapView, locationIcon, zoom, onStart, onFinish, null) as suspend CoroutineScope.() -> Unit)

    val mapViewFactory = remember(mapView, animated, enabled, context, locationIcon, zoom, onStart, onFinish, onMapClick, onMapReady) {
        MapViewFactory(mapView, onMapReady, animated, enabled, context, locationIcon, zoom, onStart, onFinish, onMapClick)
    }

    AndroidView(mapViewFactory, modifier)
}

private const val MARKER_TITLE = "我的位置"

/**
 * Kotlin's % keeps the dividend's sign, so -90 % 360 = -90, which is shifted to 270; 725 gives 5.
 * The result is always in [0, 360).
 */
fun normalizeBearing(degrees: Float): Float {
    var b = degrees % 360f
    if (b < 0f) b += 360f
    return b
}

/**
 * Does nothing until the view has its AMap. It uses a fixed zoom of 17 and tilt of 0 rather than
 * MyLocationMap's zoom, with a 280 ms animation when asked.
 */
fun moveCameraTo(map: MapView, lat: Double, lng: Double, cameraRotation: Float, animate: Boolean) {
    val mapView = map.map ?: return
    val update = CameraUpdateFactory.newCameraPosition(
        CameraPosition.Builder()
            .target(LatLng(lat, lng))
            .zoom(17f)
            .bearing(normalizeBearing(cameraRotation))
            .tilt(0f)
            .build()
    )
    if (animate) mapView.animateCamera(update, 280, null) else mapView.moveCamera(update)
}

fun updateMyLocationMarker(
    map: MapView,
    locationIcon: BitmapDescriptor?,
    newLat: Double,
    newLng: Double,
    rotateAngle: Float,
    isFirstFix: Boolean,
    zoom: Float,
    isNavigating: Boolean,
    animated: Boolean
): Boolean {
    // Returns false only when the map is not ready.
    val aMap = map.map ?: return false
    val latLng = LatLng(newLat, newLng)
    // While navigating, the marker angle mirrors the heading: 90 gives 270, and -30 normalizes to
    // 330, which gives 30. Otherwise it stays at 0.
    val angle = if (isNavigating) normalizeBearing(360f - normalizeBearing(rotateAngle)) else 0f
    val armedIcon = if (isNavigating) TrackingController.createArrowIcon() else locationIcon

    val targetMarker = TrackingController.marker
    // A freshly added marker always jumps the camera without animation
    val animate: Boolean
    if (targetMarker != null && targetMarker.isVisible) {
        targetMarker.position = latLng
        targetMarker.rotateAngle = angle
        // The icon is swapped only when the marker changes between flat (arrow) and upright modes;
        // a null icon keeps the current one.
        if (targetMarker.isFlat != isNavigating && armedIcon != null) {
            targetMarker.setIcon(armedIcon)
        }
        targetMarker.isFlat = isNavigating
        animate = animated && !isFirstFix
    } else {
        TrackingController.marker = aMap.addMarker(
            MarkerOptions().apply {
                position(latLng)
                if (armedIcon != null) icon(armedIcon)
                anchor(0.5f, 0.5f)
                zIndex(1000f)
                title(MARKER_TITLE)
                rotateAngle(angle)
                isFlat = isNavigating
            }
        )
        animate = false
    }

    // Outside navigation the camera moves only on the first fix, to the requested zoom, and later
    // fixes move just the marker.
    if (!isNavigating) {
        if (isFirstFix) aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom))
        return true
    }

    moveCameraTo(map, newLat, newLng, rotateAngle, animate)
    return true
}
