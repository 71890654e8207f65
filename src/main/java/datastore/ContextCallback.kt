/*
 * Migration producer that ignores the context and always returns an empty list, shared through one
 * instance.
 */
package datastore

import android.content.Context

internal class ContextCallback : Function1<Context, List<Any>> {
    override fun invoke(it: Context): List<Any> {
        return emptyList()
    }
    
    companion object {
        val INSTANCE: ContextCallback = ContextCallback()
    }
}
