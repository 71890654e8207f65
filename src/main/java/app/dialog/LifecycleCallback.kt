/*
 * Forwards a lifecycle owner's resume and pause events to one target, chosen by kind. Kind 0
 * passes true or false to a callback, kind 2 drives a map view, and kind 5 calls every WebView
 * held as a value in a map. Any other kind, including 1, 3 and 4, reads a VideoView out of a state
 * holder. In every kind, events with other ordinals do nothing.
 */
package app.dialog

import android.webkit.WebView
import android.widget.VideoView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.MapView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Lifecycle observer whose reaction is selected by [kind]; event ordinal 2 is ON_RESUME, 3 is ON_PAUSE. */
class LifecycleCallback(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (this.kind) {
            0 -> {
                val callback = this.target as (Any?) -> Any?
                when (event.ordinal) {
                    2 -> callback(true)
                    3 -> callback(false)
                    else -> {
                    }
                }
            }

            2 -> {
                val mapView = this.target as MapView
                when (event.ordinal) {
                    2 -> mapView.onResume()
                    3 -> mapView.onPause()
                    else -> {
                    }
                }
            }

            5 -> {
                val webViews = this.target as Map<*, *>
                when (event.ordinal) {
                    // The map's keys are ignored and each value gets the same call. The cast to
                    // Collection<WebView> is unchecked, so a value of another type fails only when
                    // the loop reaches it.
                    3 -> for (view in webViews.values as Collection<WebView>) {
                        view.onPause()
                    }

                    2 -> for (view in webViews.values as Collection<WebView>) {
                        view.onResume()
                    }

                    else -> {
                    }
                }
            }

            else -> {
                // The VideoView is read from the state at each event, not when the observer is
                // built, so a view set later is still paused or started. A null value is skipped.
                val videoState: State<*> = this.target as MutableState<*>
                when (event.ordinal) {
                    3 -> {
                        val value: VideoView? = videoState.value as VideoView?
                        value?.pause()
                    }

                    2 -> {
                        val value: VideoView? = videoState.value as VideoView?
                        value?.start()
                    }

                    else -> {
                    }
                }
            }
        }
    }
}
