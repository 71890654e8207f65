package auth.login

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valvivio.novuto.core.data.auth.AuthDataStore

/**
 * Holds the shared auth dependencies together with a coroutine scope, a main-thread handler and a
 * lock owned by this holder.
 */
class AuthContextHolder(
    val context: Context,
    val authDataStore: AuthDataStore,
    val wechatLoginManager: com.amap.api.col._3nsl.Q_2,
) {
    /**
     * Volatile so reads on any thread see the latest value; only this class can change it.
     */
    @Volatile
    var registered = false
        private set

    // 本持有者自有的协程作用域
    val scope =
        q4.z_2.b(
            M0.c_2.J(
                q4.z_2.d(),
                v4.n_2.a.f,
            )
        )

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    private val lock = Any()
}
