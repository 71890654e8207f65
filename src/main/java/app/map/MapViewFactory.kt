/*
 * Serves as the factory function that turns a given MapView into the composed view. It stretches
 * the view to fill its parent, keeps only the compass among the built-in controls and installs the
 * touch listener. It can also start TrackingController, then hands a new MapOverlayManager to
 * onReady before returning the same view.
 */
package app.map

import android.content.Context
import android.view.ViewGroup
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import kotlin.jvm.internal.Ref

internal class MapViewFactory(
    private val mapView: MapView,
    private val onReady: (MapController) -> Unit,
    private val myLocationEnabled: Boolean,
    private val trackLocation: Boolean,
    private val context: Context,
    private val icon: BitmapDescriptor?,
    private val iconScale: Float,
    private val locationStarted: ((GeoPoint) -> Unit)?,
    private val locationStopped: ((GpsSignalStatus) -> Unit)?,
    private val onUserMove: (() -> Unit)?,
) : (Context) -> MapView {
    override fun invoke(p1: Context): MapView {
        mapView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val amap = mapView.map
        val settings = amap.uiSettings
        settings.setMyLocationButtonEnabled(false)
        settings.setCompassEnabled(true)
        settings.setScaleControlsEnabled(false)
        settings.setZoomControlsEnabled(false)
        // A fresh flag on each invoke, shared only with this listener.
        val userMoved = Ref.BooleanRef()
        amap.setOnMapTouchListener(MapTouchListener(userMoved, onUserMove))
        if (myLocationEnabled) {
            // The built-in location layer is switched off; tracking starts only when trackLocation
            // is also set, using the constructor's context.
            amap.setMyLocationEnabled(false)
            if (trackLocation) {
                TrackingController.start(context, mapView, icon, iconScale, locationStarted, locationStopped)
            }
        }
        val controller = MapOverlayManager(mapView)
        // onReady runs synchronously before the view is returned, and every invoke creates a
        // separate controller.
        onReady(controller)
        return mapView
    }
}
