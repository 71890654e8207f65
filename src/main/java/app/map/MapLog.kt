package app.map

import android.util.Log

/** Debug trace of the map and location code. */
internal fun logDebug(message: String) {
    Log.d("RideMap", message)
}
