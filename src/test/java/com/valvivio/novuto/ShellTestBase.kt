package com.valvivio.novuto

import android.content.Intent
import android.os.Looper
import androidx.navigation.NavHostController
import app.bridge3.AppBridgeHandler
import app.navigation2.NavActionLambda
import app.screens.settle
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * Tests that run the shell, MainActivity: frames come only as the clock moves (the shell's loading
 * spinner animates for ever), and the shell's nav graph is reached as its "nav" module reaches it.
 */
abstract class ShellTestBase : AccountTestBase() {
    protected open val shellIntent: Intent get() = Intent(app, MainActivity::class.java)
    protected val controller by lazy { Robolectric.buildActivity(MainActivity::class.java, shellIntent) }

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** The spinner keeps a frame pending; Compose's frame dispatcher outlives the test. */
    @After
    fun flushFrames() {
        if (!controller.get().isDestroyed) controller.destroy()
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The shell's NavHostController, from the "nav" module the shell registers once composed (its
     * toRide action navigates with it); no page action names the other routes.
     */
    protected fun shellNavController(): NavHostController {
        waitFor { settle(); "nav" in app.bridge.handlers }
        val nav = app.bridge.handlers["nav"] as AppBridgeHandler
        val field = AppBridgeHandler::class.java.getDeclaredField("onRideRoute").apply { isAccessible = true }
        return (field.get(nav) as NavActionLambda).navController
    }
}
