package com.valvivio.novuto.ble

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Configuration
import android.os.Looper
import android.provider.Settings
import com.valvivio.novuto.core.ble.LinkObjects
import com.valvivio.novuto.core.bridge.BridgeResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Job 18: the page's ble.ensureConnectionPermissions opens the permission screen, which reports a denial or a grant. */
@RunWith(RobolectricTestRunner::class)
class BlePermissionActivityTest {
    private val link = LinkObjects(grant = false)
    private lateinit var call: Deferred<BridgeResult>

    /** Starts the page's call and opens the screen it starts; denies Bluetooth, grants location. */
    private fun denyBluetooth() = answerScreen(intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED))

    /** Starts the page's call and opens the screen it starts; the user turns the phone and answers [results]. */
    private fun answerScreen(results: IntArray): ActivityController<BlePermissionActivity> {
        val bridge = link.bridge
        call = CoroutineScope(Dispatchers.IO).async { bridge.handle("ensureConnectionPermissions", "{}") as BridgeResult }
        val started = runBlocking {
            withTimeout(5_000) {
                var intent = shadowOf(link.context).nextStartedActivity
                while (intent == null) { delay(10); intent = shadowOf(link.context).nextStartedActivity }
                intent
            }
        }
        val controller = Robolectric.buildActivity(BlePermissionActivity::class.java, started).setup()
        // The phone is turned while the system asks; the screen and the page's wait stay.
        controller.configurationChange(Configuration(link.context.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val asked = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun result() = runBlocking { withTimeout(5_000) { call.await() } }

    @Test
    fun denialIsReportedToThePage() {
        shadowOf(link.context.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true)
        val controller = denyBluetooth()
        assertTrue(controller.get().isFinishing)
        assertEquals(403, result().code)
        assertEquals("false", (result().data as kotlinx.serialization.json.JsonObject)["granted"].toString())
        // Once that screen is gone, the next request asks again, and a grant answers true.
        controller.destroy()
        answerScreen(IntArray(4) { PERMISSION_GRANTED })
        assertEquals(0, result().code)
        assertEquals("true", (result().data as kotlinx.serialization.json.JsonObject)["granted"].toString())
    }

    @Test
    fun finalDenialOffersSettingsAndAnswersFalseWhenClosed() {
        val controller = denyBluetooth()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(call.isCompleted)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "finish"
        shadowOf(Looper.getMainLooper()).idle()
        controller.destroy()
        assertEquals(403, result().code)
    }

    /** A final denial answered with 去设置: this app's settings page opens, the screen closes, and the page is told false. */
    @Test
    fun finalDenialSendsTheRiderToTheAppSettings() {
        val controller = denyBluetooth()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "go to settings"
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + link.context.packageName, settings.data.toString())
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        assertEquals("false", (result().data as kotlinx.serialization.json.JsonObject)["granted"].toString())
    }

    /** A request the system interrupts answers nothing at all: that is no grant, and the page hears 403. */
    @Test
    fun anInterruptedRequestIsNoGrant() {
        shadowOf(link.context.packageManager).setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true)
        val controller = answerScreen(IntArray(0))
        assertTrue(controller.get().isFinishing)
        assertEquals(403, result().code)
        controller.destroy()
    }

    /** Back in front after a final denial (the system dialog closed), the screen keeps its dialog and asks the system no second time. */
    @Test
    fun backInFrontAfterAFinalDenialAsksNoSecondTime() {
        val controller = denyBluetooth()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        controller.pause().resume()
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        controller.destroy()
        assertEquals(403, result().code)
    }
}
