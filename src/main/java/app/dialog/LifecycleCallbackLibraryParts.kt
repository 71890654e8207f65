// Kinds of LifecycleCallback that belong to libraries R8 merged into the same observer group:
// Compose's view-composition disposer, the navigation controller's lifecycle follower and a
// started flag of a saved-state owner. Nothing in the app builds these kinds, so this file stays
// out of the build (held-out.txt); LifecycleCallback keeps the app's kinds.
package app.dialog

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import k2.A_2

class LifecycleCallbackLibraryParts(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (this.kind) {
            // Cleanup runs only on ON_DESTROY. Every other event leaves the target untouched.
            1 -> if (event == Lifecycle.Event.ON_DESTROY) {
                (this.target as U0.a_2).c()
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

        }
    }
}
