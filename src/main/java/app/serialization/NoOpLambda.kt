/*
 * A shared descriptor-builder function that does nothing with its argument.
 */
package app.serialization

import kotlin.jvm.internal.Lambda

class NoOpLambda(arity: Int) : Lambda<Unit>(arity), (DescriptorBuilder) -> Unit {
    override fun invoke(builder: DescriptorBuilder) {
    }

    companion object {
        /**
         * Exposed as a static field so callers can reuse one instance.
         */
        @JvmField
        val INSTANCE = NoOpLambda(1)
    }
}
