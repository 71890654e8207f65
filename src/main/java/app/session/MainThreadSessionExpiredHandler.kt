package app.session

import android.content.Context
import android.os.Handler
import app.net.TokenSyncListener
import auth.H5AuthStateWriter

/**
 * The session's [TokenSyncListener]: after a token refresh the session bridge posts
 * `tokenListener.onTokensChanged(tokenState, access, refresh)` to [mainHandler] (or runs it there
 * when already on the main thread), so the H5 front end's stored tokens follow the native ones.
 *
 * [tokenState] is the application context the H5 state is written with.
 */
class MainThreadSessionExpiredHandler(
    val mainHandler: Handler,
    val tokenListener: H5AuthStateWriter,
    val tokenState: Context,
) : TokenSyncListener
