package app.map

import com.amap.api.maps.MapView
import java.lang.ref.WeakReference

/** Route overlays drawn on a ride map that is held weakly, so a closed screen's map can go. */
interface Overlay {
    var mapViewRef: WeakReference<MapView>?

    fun clearOverlays()
}
