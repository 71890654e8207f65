package location.filter

/**
 * The location filter's state between samples: its [config] (a LocationFilterConfig), the
 * accepted [points] (an ArrayList of FilteredLocationPoint) and the [lastPoint] accepted.
 * FilteredLocationAdapter casts each field to its type where it reads it.
 */
class ResourceHolder {
    var config: Any? = null
    var points: Any? = null
    var lastPoint: Any? = null
}
