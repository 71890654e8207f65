package auth.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import auth.H5AuthStateWriter
import com.valvivio.novuto.core.data.auth.AuthDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the shared auth dependencies together with a coroutine scope, a main-thread handler and a
 * lock owned by this holder.
 */
class AuthContextHolder(
    val context: Context,
    val authDataStore: AuthDataStore,
    val wechatLoginManager: H5AuthStateWriter,
) {
    /**
     * Volatile so reads on any thread see the latest value; ReauthTrigger sets it and
     * AuthSessionNavigator clears it, under [lock].
     */
    @Volatile
    var registered = false
        internal set

    // 本持有者自有的协程作用域
    val scope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate
        )

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    internal val lock = Any()
}
