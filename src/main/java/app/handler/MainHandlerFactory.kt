package app.handler

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Factory for creating asynchronous Handler instances.
 */
object MainHandlerFactory {
    
    const val MODE = 0
    
    /**
     * Creates an asynchronous Handler for the given Looper via reflection.
     */
    fun createAsyncHandler(looper: Looper): Handler {
        // The static method is found by reflection, so invoke takes a null receiver; a missing or
        // inaccessible method throws here.
        return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    }
    
    /**
     * Any failure while building the handler leaves logger null rather than failing initialisation
     * of this object.
     */
    private val logger: DebugLogger? = try {
        DebugLogger(createAsyncHandler(Looper.getMainLooper())) 
    } catch (_: Throwable) {
        null
    } as DebugLogger?
    
    @Volatile
    private var choreographer: Choreographer? = null
}
