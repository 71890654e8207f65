// The factory/store/extras producers that androidx.activity's inline viewModels() puts into each
// activity using it, merged by R8 into one class. The activities' `by viewModels()` make their own,
// nothing builds this one, so it stays out of the build (held-out.txt).
package app.injection

import androidx.activity.ComponentActivity
import kotlin.jvm.internal.Lambda

// Producers for several view model delegates, three per delegate: factory, store, creation extras.
class ViewModelAccessor(
    private val callbacks: ComponentActivity,
    private val index: Int
) : Lambda<Any>(0), Function0<Any> {
    /**
     * For indices 0 to 29, the remainder mod 3 picks the producer: 0 gives the factory and 1 the
     * store. Every other index gives the creation extras, including any index above 28.
     */
    override fun invoke(): Any {
        return when (this.index) {
            0, 3, 6, 9, 12, 15, 18, 21, 24, 27 -> {
                this.callbacks.getDefaultViewModelProviderFactory()
            }
            1, 4, 7, 10, 13, 16, 19, 22, 25, 28 -> {
                this.callbacks.getViewModelStore()
            }
            else -> {
                this.callbacks.getDefaultViewModelCreationExtras()
            }
        }
    }
}
