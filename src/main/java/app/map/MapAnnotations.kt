package app.map

/** A marker on the map, by the id its [MapController] gave it. */
data class MapAnnotation(val id: String)

/** The markers a screen drew, in the order it drew them. */
class MapAnnotations(private val ids: List<String>) {
    fun getAnnotations(): List<MapAnnotation> = ids.map(::MapAnnotation)
}
