package com.valvivio.novuto.ble

import app.ride3.BleClient
import com.valvivio.novuto.core.ble.hangUp
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.location.LocationManager
import androidx.test.platform.app.InstrumentationRegistry
import app.login.SingletonComponentImpl
import com.valvivio.novuto.AccountTestBase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.User
import stubs.device.SensorDevice

/**
 * The device jobs from the app's start (run with LooperMode INSTRUMENTATION_TEST): Bluetooth and
 * location on and granted, the sensor stand-in in range, a rider signed in through the app's login.
 */
abstract class DeviceTestBase : AccountTestBase() {
    private companion object {
        var devices = 0
    }

    /** A new address each test: an earlier test's app (its BLE client lives on) cannot reconnect to it. */
    protected val device = SensorDevice(address = "C4:4F:33:6A:10:%02X".format(++devices))
    protected val component get() = app.generatedComponent() as SingletonComponentImpl
    protected val instrumentation get() = InstrumentationRegistry.getInstrumentation()

    @Before
    fun bluetoothOn() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Turned on after the app started: the system's broadcast tells the app's client.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        instrumentation.waitForIdleSync()
        device.start()
    }

    protected val opened = mutableListOf<ActivityController<*>>()

    /** The screens a test opened are destroyed, so none of their work outlives the test. */
    @After
    fun deviceOff() {
        instrumentation.runOnMainSync { opened.forEach { runCatching { it.pause().stop().destroy() } } }
        (component.bleClientProvider.get() as BleClient).hangUp()
        device.stop()
    }

    protected fun signIn(phone: String): User {
        val user = accounts.createUser(phone = phone, password = "pass1234")
        runBlocking { authRepository.pwdLogin(phone, "pass1234", true) }
        return user
    }

    protected fun <T : Any> await(what: String, block: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            instrumentation.waitForIdleSync()
            block()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    protected fun <A : Activity> open(type: Class<A>, intent: Intent? = null): A {
        var activity: A? = null
        instrumentation.runOnMainSync { activity = Robolectric.buildActivity(type, intent).also { opened += it }.setup().get() }
        return activity!!
    }

    protected fun tap(view: () -> android.view.View) = instrumentation.runOnMainSync { view().performClick() }
}
