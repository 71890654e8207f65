/*
 * Implements MapController on top of an AMap MapView. Each input point goes through
 * CoordConverter.toMapCoordinate, and each added polyline or marker is stored under a random UUID
 * string that callers later use to remove, select or frame it. The add methods return an empty
 * string when the map is unavailable, and addPolyline also does so for fewer than two points.
 * Heading changes are written into TrackingController's shared fields and, when cruise-follow is
 * on, posted to its map view.
 */
package app.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import app.geo.CoordConverter
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToInt

internal class MapOverlayManager(internal val mapView: MapView) : MapController {

    /**
     * Only overlays held in these two maps are counted by zoomToFitAll or reachable by removal.
     */
    private val markers = mutableMapOf<String, Marker>()
    private val polylines = mutableMapOf<String, Polyline>()
    /**
     * Keyed by ARGB line color; entries are never evicted, so each distinct color builds its
     * bitmap once per manager.
     */
    private val textureCache = mutableMapOf<Int, BitmapDescriptor>()

    override fun addPolyline(points: List<LatLngPoint>, width: Float, color: Int): String {
        // With the empty id, a later removePolyline finds nothing and does nothing.
        if (points.size < 2) return ""
        val amap = mapView.map ?: return ""
        val converted = points.map { p ->
            val mapPoint = CoordConverter.toMapCoordinate(p)
            LatLng(mapPoint.latitude, mapPoint.longitude)
        }
        // zIndex 550 keeps lines beneath the endpoint markers, which use 600.
        val options = PolylineOptions().addAll(converted).width(width).color(color).zIndex(550f)
        // Arrow texture in the line color, drawn once per color.
        val texture = textureCache.getOrPut(color) {
            // A 64x512 tile filled with the line color, with a white round-capped chevron whose
            // apex is at (32, 24) near the top.
            val w = 64; val h = 512
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val rectPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                style = Paint.Style.FILL
            }
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), rectPaint)
            rectPaint.color = android.graphics.Color.WHITE
            rectPaint.style = Paint.Style.STROKE
            rectPaint.strokeWidth = 14f
            rectPaint.strokeCap = Paint.Cap.ROUND
            rectPaint.strokeJoin = Paint.Join.ROUND
            val chevron = Path().apply {
                moveTo(14f, 58f)
                lineTo(32f, 24f)
                lineTo(50f, 58f)
            }
            c.drawPath(chevron, rectPaint)
            BitmapDescriptorFactory.fromBitmap(bmp)
        }
        val textured = amap.addPolyline(options.setCustomTexture(texture).setUseTexture(true))
        val id = UUID.randomUUID().toString()
        polylines[id] = textured
        return id
    }

    override fun addMarker(latLng: LatLngPoint, mode: MapMode): String {
        val wgsPoint = CoordConverter.toMapCoordinate(latLng)
        val amap = mapView.map ?: return ""
        // As an expression over MapMode with no else, this when must cover every value, so a new
        // mode needs its own branch.
        val options: MarkerOptions = when (mode) {
            MapMode.ROUTE_START -> {
                // requireNotNull throws if no endpoint style exists for this mode. Anchor (0.5, 1)
                // puts the icon's bottom centre, the pin tip, on the point.
                val eps = requireNotNull(RouteEndpointMarkerStyle.styleFor(mode))
                MarkerOptions().position(LatLng(wgsPoint.latitude, wgsPoint.longitude)).icon(createMarkerIcon(eps)).anchor(0.5f, 1f).zIndex(600f).title("起点")
            }
            MapMode.ROUTE_WAYPOINT -> {
                // Waypoints and plain markers use the stock pin tinted by hue, 30 here and 210
                // below; the titles show when selectAnnotation opens the info window.
                val hue = 30f
                MarkerOptions().position(LatLng(wgsPoint.latitude, wgsPoint.longitude)).icon(BitmapDescriptorFactory.defaultMarker(hue)).title("途经点")
            }
            MapMode.PARKING_SPOT -> {
                val eps = requireNotNull(RouteEndpointMarkerStyle.styleFor(mode))
                MarkerOptions().position(LatLng(wgsPoint.latitude, wgsPoint.longitude)).icon(createMarkerIcon(eps)).anchor(0.5f, 1f).zIndex(600f).title("终点")
            }
            MapMode.MARKER, MapMode.NONE -> {
                val hue = 210f
                MarkerOptions().position(LatLng(wgsPoint.latitude, wgsPoint.longitude)).icon(BitmapDescriptorFactory.defaultMarker(hue)).title("当前位置")
            }
        }
        val marker = amap.addMarker(options)
        val id = java.util.UUID.randomUUID().toString()
        markers[id] = marker
        return id
    }

    override fun createMarkerIcon(eps: RouteEndpointMarkerStyle): BitmapDescriptor {
        val w = 48
        val h = 48
        // The icon is 48x48 dp; at density 2 that is a 96x96 px bitmap.
        val dpW = (w * mapView.resources.displayMetrics.density).roundToInt()
        val dpH = (h * mapView.resources.displayMetrics.density).roundToInt()
        val bmp = Bitmap.createBitmap(dpW, dpH, Bitmap.Config.ARGB_8888)
        val density = mapView.resources.displayMetrics.density
        val c = Canvas(bmp)
        val cx = bmp.width / 2f
        val cy = 19f * density
        val radius = 17f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
        }
        // The white disc is 2 dp larger than the coloured one drawn later, leaving a white ring.
        c.drawCircle(cx, cy, radius + 2f * density, paint)
        val arrow = Path().apply {
            // The triangle spans from 11 dp below the circle centre down to y = 46 dp, which ends
            // near the bitmap's bottom edge where the anchor sits.
            moveTo(cx - 12f * density, cy + 11f * density)
            lineTo(cx + 12f * density, cy + 11f * density)
            lineTo(cx, 46f * density)
            close()
        }
        paint.color = eps.colorArgb
        c.drawPath(arrow, paint)
        c.drawCircle(cx, cy, radius, paint)
        paint.color = android.graphics.Color.WHITE
        paint.textSize = 21f * density
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        // ascent is negative, so this moves the baseline down by half the glyph height, centring
        // the label on cy.
        val ty = cy - (paint.descent() + paint.ascent()) / 2f
        c.drawText(eps.label, cx, ty, paint)
        return BitmapDescriptorFactory.fromBitmap(bmp)
    }

    override fun removePolyline(id: String) {
        // Unknown ids are ignored; the entry is removed from the map before the overlay is removed
        // from the map view.
        polylines.remove(id)?.remove()
    }

    override fun removeMarker(id: String) {
        markers.remove(id)?.remove()
    }

    override fun moveCameraTo(latLng: LatLngPoint) {
        val wgsPoint = CoordConverter.toMapCoordinate(latLng)
        val amap = mapView.map ?: return
        // The zoom is always reset to 16.
        amap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(wgsPoint.latitude, wgsPoint.longitude), 16f))
    }

    override fun setHeading(degrees: Float?) {
        // The previous heading is read from TrackingController.cachedZoom, and the new one is
        // stored there; a null heading clears it and stops here.
        val up = degrees?.normalizeBearing()
        val previous = TrackingController.cachedZoom
        TrackingController.cachedZoom = up
        if (up == null) return
        // Rotate only when the heading moved by at least 3 degrees along the shorter arc.
        val changed = previous?.let {
            // Example: previous 358 and new 2 give d = 356 and a shortest arc of 4, so the map
            // rotates; 10 to 12 gives 2, so it does not. With no previous value, the map always
            // rotates.
            val d = abs(it.normalizeBearing() - up.normalizeBearing())
            val shortest = minOf(d, 360f - d)
            shortest >= 3f
        } ?: true
        // lastBearing is updated even when the change is too small to rotate.
        TrackingController.lastBearing = up
        if (changed && TrackingController.cruiseFollow) {
            // The post happens only with a known last position and an attached tracking view.
            if (TrackingController.cruiseFollow && !TrackingController.lastLatitude.isNaN() && !TrackingController.lastLongitude.isNaN()) {
                val view = TrackingController.mapView
                if (view != null) {
                    view.post(MapUpdateTask(view, up))
                }
            }
        }
    }

    override fun zoomToFitAll() {
        val amap = mapView.map ?: return
        val pts = mutableListOf<LatLng>()
        // Polyline points are already in map coordinates, so no conversion is needed here.
        for (poly in polylines.values) pts.addAll(poly.points)
        for (marker in markers.values) pts.add(marker.position)
        // A single marker on its own leaves the camera unchanged.
        if (pts.size < 2) return
        val builder = LatLngBounds.builder()
        for (p in pts) builder.include(p)
        val bounds = builder.build()
        // 160 px of padding on every side.
        val padding = 160
        amap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, padding, padding, padding, padding))
    }

    override fun selectAnnotation(id: String) {
        // Does nothing for an unknown id.
        markers[id]?.showInfoWindow()
    }
}
