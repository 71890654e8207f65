package app.dialog

import android.webkit.WebView
import android.widget.VideoView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.video.VideoPlayerView
import com.amap.api.maps.MapView
import k2.A_2
import m0.M0_2
import m0.T_2

/** Lifecycle observer whose reaction is selected by [kind]; event ordinal 2 is ON_RESUME, 3 is ON_PAUSE. */
class LifecycleCallback(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (this.kind) {
            0 -> {
                // The callback receives true on resume and false on pause. All other events are
                // ignored.
                val callback = this.target as (Any?) -> Any?
                when (event.ordinal) {
                    2 -> callback(true)
                    3 -> callback(false)
                    else -> {
                    }
                }
            }

            // Cleanup runs only on ON_DESTROY. Every other event leaves the target untouched.
            1 -> if (event == Lifecycle.Event.ON_DESTROY) {
                (this.target as U0.a_2).c()
            }

            2 -> {
                val mapView = this.target as MapView
                when (event.ordinal) {
                    // The map follows resume and pause only. No other map lifecycle call is made
                    // here.
                    2 -> mapView.onResume()
                    3 -> mapView.onPause()
                    else -> {
                    }
                }
            }

            3 -> {
                val controller = this.target as A_2
                // The target state is recorded even when c is null, so it is current when entries
                // are later processed.
                controller.r = event.targetState
                if (controller.c != null) {
                    for (entry in controller.g as Iterable<k2.k_2>) {
                        // Each entry receives the new state before c() runs on it.
                        entry.d = event.targetState
                        entry.c()
                    }
                }
            }

            4 -> {
                val owner = this.target as p2.e_2
                if (event == Lifecycle.Event.ON_START) {
                    // f is true from ON_START until ON_STOP. Other events leave it unchanged.
                    owner.f = true
                } else if (event == Lifecycle.Event.ON_STOP) {
                    owner.f = false
                }
            }

            5 -> {
                val webViews = this.target as Map<*, *>
                when (event.ordinal) {
                    // Every WebView among the map's values is paused or resumed together. Keys are
                    // not used.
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
                val videoState: M0_2 = this.target as T_2
                when (event.ordinal) {
                    3 -> {
                        // A null player is skipped, so the event has no effect until a view is
                        // present.
                        val value: VideoView? = videoState.getValue() as VideoPlayerView?
                        value?.pause()
                    }

                    2 -> {
                        val value: VideoView? = videoState.getValue() as VideoPlayerView?
                        value?.start()
                    }

                    else -> {
                    }
                }
            }
        }
    }
}
