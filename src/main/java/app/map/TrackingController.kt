/*
 * Process-wide tracking state and control for one AMapLocationClient and one map view. start
 * checks permission and records the map, icon, zoom and callbacks. It builds the client only when
 * none exists; later calls just re-center the map. LocationUpdateListener writes the last position
 * and bearing here and reads cruiseFollow, cachedZoom and mapView. setForegroundNotification hands
 * a notification to the client for background location, or destroys the client once nothing uses
 * it. Fields are @Volatile so a write on one thread is seen on others.
 */
package app.map

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Marker
import kotlin.math.cos
import kotlin.math.sin

object TrackingController {
    @JvmField @Volatile var marker: Marker? = null
    @Volatile var onLocation: ((GeoPoint) -> Unit)? = null
    @Volatile var onStatus: ((GpsSignalStatus) -> Unit)? = null
    @Volatile var onFallbackLocation: ((GeoPoint) -> Unit)? = null
    /**
     * Cache for createArrowIcon; once set, the same descriptor is returned.
     */
    @Volatile var cruiseArrowIcon: BitmapDescriptor? = null
    @Volatile var mapView: MapView? = null
    @Volatile var defaultIcon: BitmapDescriptor? = null
    @Volatile var locationClient: AMapLocationClient? = null
    @JvmField @Volatile var cruiseFollow = false
    /**
     * NaN means no position yet; start and setCruiseFollowMode post no map task while either
     * coordinate is NaN.
     */
    @JvmField @Volatile var lastLatitude = Double.NaN
    @JvmField @Volatile var lastLongitude = Double.NaN
    @JvmField @Volatile var lastBearing = 0f
    @Volatile var bearing = 0f
    /**
     * When not null, it takes precedence over lastBearing: the listener normalizes it into the
     * target bearing, and start and setCruiseFollowMode pass it in cruise follow.
     */
    @Volatile var cachedZoom: Float? = null
    @JvmField @Volatile var zoom = 14f
    @Volatile var notificationId = 0
    @Volatile var notification: Notification? = null
    /**
     * While false, the listener accepts every new bearing and start re-centers the map.
     */
    @JvmField @Volatile var hasFix = false
    @Volatile var markerGone = false
    @Volatile var lastVisualBearing = 0f
    @Volatile var targetBearing = 0f
    @Volatile var currentRotationSpeed = 0f

    /**
     * The arrow is drawn on the first read in cruise follow and is cached after that.
     */
    @JvmStatic val icon get() = if (cruiseFollow) createArrowIcon() else defaultIcon

    fun dispatchStatus(status: GpsSignalStatus) {
        val callback = onStatus ?: return
        // Delivery is always posted, never run inline; the main-looper Handler is used only when
        // mapView is null, and a false return from post is not retried.
        mapView?.post(CallbackTask(callback, status, 0)) ?: Handler(Looper.getMainLooper()).post(CallbackTask(callback, status, 1))
    }

    fun applyForeground(client: AMapLocationClient?) {
        // Needs a notification, a client and a nonzero id; errors from enableBackgroundLocation
        // are logged, not thrown.
        val currentNotification = notification ?: return
        if (client == null || notificationId == 0) return
        runCatching {
            val id = notificationId
            // hand the foreground notification to the location client
            client.enableBackgroundLocation(id, currentNotification)
        }.onFailure { logDebug("applyForeground failed: $it") }
    }

    @JvmStatic fun dispatchLocation(point: GeoPoint) {
        // invoke returns Unit, never null, so the fallback runs only when onLocation itself is
        // null.
        onLocation?.invoke(point) ?: onFallbackLocation?.invoke(point)
    }

    /**
     * Draws a 200 px bitmap: a fading cone pointing up, then a blurred shadow, a white ring and a
     * blue dot, each painted over the last. The dot radius is 26 px and the cone length is 92 px.
     */
    fun createArrowIcon(): BitmapDescriptor {
        cruiseArrowIcon?.let { return it }
        val size = 200
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f
        val radius = size * 0.13f
        val length = size * 0.46f
        val arrowPath = Path().apply {
            moveTo(center, center)
            // The edge at -34 degrees ends near (48.6, 23.7). The arc starts at -124 degrees, the
            // same point, and sweeps 68 to -56, so the cone is symmetric about straight up.
            val angle = Math.toRadians(-34.0)
            lineTo(
                center + (sin(angle) * length).toFloat(),
                center - (cos(angle) * length).toFloat(),
            )
            arcTo(center - length, center - length, center + length, center + length, -124f, 68f, false)
            close()
        }
        val coneRadius = length
        val cone = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            // Stops sit at 8%, 42% and 100% of the 92 px radius, with alpha falling to 00 at the
            // edge.
            shader = RadialGradient(
                center, center, coneRadius,
                intArrayOf(
                    Color.parseColor("#990B84FF"),
                    Color.parseColor("#550B84FF"),
                    Color.parseColor("#000B84FF"),
                ),
                floatArrayOf(0.08f, 0.42f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawPath(arrowPath, cone)
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#33000000")
            style = Paint.Style.FILL
            maskFilter = BlurMaskFilter(size * 0.03f, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow radius is 30 px and sits 2.4 px low; the 31.6 px white ring leaves only its
        // lower blurred edge showing.
        canvas.drawCircle(center, center + size * 0.012f, radius + size * 0.02f, shadow)
        val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        canvas.drawCircle(center, center, radius + size * 0.028f, border)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0877FF")
            style = Paint.Style.FILL
        }
        canvas.drawCircle(center, center, radius, dot)

        return BitmapDescriptorFactory.fromBitmap(bitmap).also { cruiseArrowIcon = it }
    }

    /**
     * Stores the id and notification first. A null notification turns background location off. If
     * no map view or location callback remains, it also stops and destroys the client and clears
     * it, so the next start builds a new one.
     */
    fun setForegroundNotification(id: Int, notification: Notification?) {
        notificationId = id
        this.notification = notification
        val client = locationClient
        if (notification == null) {
            client?.runCatching { disableBackgroundLocation(true) }
            if (mapView == null && onLocation == null) {
                try {
                    locationClient?.disableBackgroundLocation(true)
                    locationClient?.stopLocation()
                    locationClient?.onDestroy()
                } catch (error: Exception) {
                    // teardown failures are ignored
                }
                locationClient = null
            }
        } else {
            applyForeground(client)
        }
    }

    /** Stops a camera animation still running on the tracked map. */
    fun cancelAnimator() {
        mapView?.map?.stopAnimation()
    }

    /** Ends cruise follow, so the marker stands upright again instead of turning with the heading. */
    fun stopArrowRotation() {
        setCruiseFollowMode(false)
    }

    /**
     * Calling with the current value re-posts a MapUpdateTask only when enabling again with a map
     * and a known position. A change stores the flag even without a map, then posts MapMarkerTask.
     * For example, enabling with cachedZoom null and lastBearing 90 posts (map, 90, true).
     */
    fun setCruiseFollowMode(enabled: Boolean) {
        if (cruiseFollow == enabled) {
            if (enabled) {
                mapView ?: return
                val targetZoom = cachedZoom ?: lastBearing
                if (!lastLatitude.isNaN() && !lastLongitude.isNaN())
                    mapView?.run { post(MapUpdateTask(this, targetZoom)) }
            }
        } else {
            cruiseFollow = enabled
            mapView ?: return
            val cachedZ = cachedZoom
            val targetZoom = if (enabled && cachedZ != null) cachedZ else lastBearing
            mapView?.run { post(MapMarkerTask(this, targetZoom, enabled)) }
            logDebug("setCruiseFollowMode enabled=$enabled")
        }
    }

    /**
     * Either fine or coarse permission suffices; with neither, only the given onStatus hears
     * Unavailable and nothing is stored.
     */
    @JvmStatic fun start(
        ctx: Context,
        mapView: MapView,
        icon: BitmapDescriptor?,
        zoom: Float,
        onLocation: ((GeoPoint) -> Unit)?,
        onStatus: ((GpsSignalStatus) -> Unit)?,
    ) {
        val fineGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarseGranted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
        val permissionGranted = fineGranted == PackageManager.PERMISSION_GRANTED || coarseGranted == PackageManager.PERMISSION_GRANTED
        if (!permissionGranted) {
            onStatus?.invoke(GpsSignalStatus(GpsSignalLevel.Unavailable))
            return
        }

        val previousMapView = this.mapView
        this.mapView = mapView
        defaultIcon = icon
        this.zoom = zoom
        this.onLocation = onLocation
        this.onStatus = onStatus
        // With a client already running, callbacks and map are replaced but no client is made. The
        // map moves only if it changed or there is no marker or fix, and a position is known.
        if (locationClient != null) {
            if (previousMapView != mapView || marker == null || !hasFix) {
                mapView.takeIf { !lastLatitude.isNaN() && !lastLongitude.isNaN() }?.let {
                    it.post(
                        MapMoveTask(
                            it, lastLatitude, lastLongitude,
                            (if (cruiseFollow) cachedZoom ?: lastBearing else lastBearing), zoom, cruiseFollow
                        )
                    )
                }
            }
            return
        }

        // The listener keeps this call's zoom for the client's life; later start calls update
        // this.zoom only.
        try { locationClient = AMapLocationClient(ctx.applicationContext).apply {
                val option = AMapLocationClientOption().apply {
                    locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                    interval = 2_000L
                    isOnceLocation = false
                    isOnceLocationLatest = false
                    isKillProcess = true
                }
                setLocationOption(option)
                setLocationListener(LocationUpdateListener(zoom))
                startLocation()
                // locationClient is assigned only after apply returns, so the new client is passed
                // as this.
                applyForeground(this)
            }
        } catch (error: Exception) {
            // A throw here leaves locationClient null, so the next start tries again.
            onStatus?.invoke(GpsSignalStatus(GpsSignalLevel.Unavailable))
        }
    }
}
