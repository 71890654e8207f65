package com.valvivio.novuto.ble

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle
import app.calibration.BindAccessPolicy
import app.calibration.BleDeviceItem
import app.calibration.DeviceAdapter
import app.calibration.DeviceViewHolder
import app.ride3.ConnectionState
import app.ride3.RideDevice
import app.route.DispatchFunction
import com.valvivio.novuto.MainActivity
import com.valvivio.novuto.R
import com.valvivio.novuto.core.bridge.BridgeResult
import com.valvivio.novuto.core.ble.LinkObjects
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStub

/** Job 16: binding the device by scan and by QR code, from the connection type screen to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ConnectionTypeActivityTest : DeviceTestBase() {
    private var phone = 13800000010L

    @Before
    fun rider() {
        // Each test a new rider (the backend stand-in lives for the class) and a new device record.
        signIn((phone++).toString())
        backend.rides.registerDevice("NV-0001", device.address, "SQB101")
    }

    /** Taps the QR button and plays the camera: the scanner reads [code]. */
    private fun scan(activity: ConnectionTypeActivity, code: String) {
        tap { activity.findViewById(R.id.qrButton) }
        read(code)
    }

    /** The QR screen's analyzer hands on what ML Kit read in a frame, a blank code and then [code]: the screen closes. */
    private fun read(code: String) {
        val qr = await("the QR screen") { shadowOf(app).nextStartedActivity }
        assertEquals(QrScanActivity::class.java.name, qr.component?.className)
        val screen = open(QrScanActivity::class.java, qr)
        // The camera permission it asks for is answered by no one here.
        shadowOf(app).clearNextStartedActivities()
        await("the pending scan") { synchronized(BindAccessPolicy.lock) { BindAccessPolicy.pendingScan } }
        fun barcode(raw: String) = Barcode(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ -> raw.takeIf { m.name == "getRawValue" } } as BarcodeSource)
        instrumentation.runOnMainSync { DispatchFunction(screen, 7)(listOf(barcode(" "), barcode(code))) }
        assertTrue(screen.isFinishing)
    }

    private fun mainRoute(): String? {
        val main: Intent = await("MainActivity") { shadowOf(app).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, main.component?.className)
        return main.getStringExtra("h5_hash_route")
    }

    @Test
    fun qrCodeBindsTheDeviceAndOpensItsPage() {
        scan(open(ConnectionTypeActivity::class.java), "sample://device/NV-0001")
        assertEquals("/device/NV-0001?autoCalibrate=1", mainRoute())
        assertEquals(accounts.userByPhone((phone - 1).toString())!!.id, backend.rides.device("NV-0001")!!.boundUserId)
        assertEquals(true, device.connected)
        // On a phone the QR screen's camera and code scanner come up: the manifest names CameraX's
        // Camera2 implementation and ML Kit's start (Robolectric starts no provider by itself).
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "${app.packageName}.mlkitinitprovider")
        ProcessCameraProvider.getInstance(app).get(10, TimeUnit.SECONDS)
        BarcodeScanning.getClient().close()
    }

    /** From the connection type screen, the scan finds the stand-in and the user taps its row's bind button. */
    private fun bindFromScan(): ScanBleActivity {
        val connectionType = open(ConnectionTypeActivity::class.java)
        tap { connectionType.findViewById(R.id.bleButton) }
        val scan = await("the scan screen") { shadowOf(app).nextStartedActivity }
        assertEquals(ScanBleActivity::class.java.name, scan.component?.className)
        val activity = open(ScanBleActivity::class.java, scan)
        val row = await("the device row") {
            (activity.findViewById<RecyclerView>(R.id.deviceList).findViewHolderForAdapterPosition(0) as DeviceViewHolder?)
                ?.takeIf { it.bindButton.isShown }
        }
        // The row shows the advertised name (the serial the bind sends), not the MAC.
        assertEquals(device.name, row.nameView.text.toString())
        tap { row.bindButton }
        return activity
    }

    @Test
    fun scannedDeviceBoundToAnotherAccountIsRefusedAndLetGo() {
        val owner = accounts.createUser(phone = "13900000001").id
        backend.rides.registerDevice(device.name, device.address, "SQB101").boundUserId = owner
        bindFromScan()
        // The backend refuses once the link is up: the link is let go, and the rider stays on the scan
        // screen. The disconnect holds a second before the screen says so: its clock moves on meanwhile.
        await("the refusal") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowToast.getTextOfLatestToast()?.takeIf { it == "设备已被其他账号绑定" }
        }
        await("the link let go") { true.takeIf { !device.connected } }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(owner, backend.rides.device(device.name)!!.boundUserId)
    }

    @Test
    fun scannedDeviceIsBoundAndOpensItsPage() {
        backend.rides.registerDevice(device.name, device.address, "SQB101")
        bindFromScan()
        // The device page opens under the serial just bound, as after a QR bind.
        assertEquals("/device/" + Uri.encode(device.name) + "?autoCalibrate=1", mainRoute())
        assertEquals(accounts.userByPhone((phone - 1).toString())!!.id, backend.rides.device(device.name)!!.boundUserId)
    }

    /** No device in reach: when the scan's 15 s run out the screen says none was found, and 重新搜索 closes it back to the connection type screen. */
    @Test
    fun aScanThatFindsNothingSaysSoAndLeaves() {
        device.inRange = false
        val connectionType = open(ConnectionTypeActivity::class.java)
        tap { connectionType.findViewById(R.id.bleButton) }
        val scan = await("the scan screen") { shadowOf(app).nextStartedActivity }
        val activity = open(ScanBleActivity::class.java, scan)
        val deadline = await("the running scan") { activity.scanDeadline.takeIf { it > 0 } }
        // The scan's deadline is the phone's clock: the screen's looper runs while the test waits it out.
        val dialog = await("the not-found dialog") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
        }
        assertTrue(System.currentTimeMillis() >= deadline)
        assertEquals(activity.getString(R.string.scan_not_found_title), shadowOf(dialog).title.toString())
        assertEquals(activity.getString(R.string.scan_status_timeout), activity.tvStatus.text.toString())
        assertEquals(activity.getString(R.string.scan_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        tap { dialog.getButton(AlertDialog.BUTTON_POSITIVE) }
        await("the closed scan screen") { activity.takeIf { it.isFinishing } }
        assertFalse(connectionType.isFinishing)
    }

    /** Job 18: with Bluetooth off the scan screen asks the system to turn it on, and scans once it is on. */
    @Test
    fun scanWaitsForBluetoothToBeTurnedOn() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        fun bluetooth(on: Boolean) {
            shadowOf(adapter).setEnabled(on)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF))
            instrumentation.waitForIdleSync()
        }
        bluetooth(false)
        val activity = open(ScanBleActivity::class.java)
        val prompt = await("the Bluetooth prompt") { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        // The phone is turned while the system asks: the screen stays and asks no second time.
        instrumentation.runOnMainSync {
            opened.last().configurationChange(Configuration(app.resources.configuration).apply {
                orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
            })
        }
        instrumentation.waitForIdleSync()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        bluetooth(true)
        instrumentation.runOnMainSync { shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null) }
        // The scan starts a second after the answer: the screen's clock moves on while the test waits.
        await("the device row") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            activity.findViewById<RecyclerView>(R.id.deviceList).findViewHolderForAdapterPosition(0)
        }
    }

    /** Job 18: Bluetooth off when the rider taps the Bluetooth button: the system is asked to turn it on, and no scan screen opens. */
    @Test
    fun bluetoothButtonWithBluetoothOffAsksToTurnItOn() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        val activity = open(ConnectionTypeActivity::class.java)
        tap { activity.findViewById(R.id.bleButton) }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, await("the Bluetooth prompt") { shadowOf(app).nextStartedActivity }.action)
        await("the button free again") { true.takeIf { activity.findViewById<View>(R.id.connectingOverlay).visibility == View.GONE } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The scan list's rows (DeviceAdapter): the one being connected shows the spinner and its hint, a connected one its label. */
    @Test
    fun scanRowsShowTheirConnectionState() {
        val host = open(ComponentActivity::class.java)
        fun row(state: ConnectionState): DeviceViewHolder {
            lateinit var holder: DeviceViewHolder
            instrumentation.runOnMainSync {
                val adapter = DeviceAdapter {}
                adapter.submitList(listOf(BleDeviceItem(RideDevice(device.address, device.name), state)))
                holder = adapter.onCreateViewHolder(RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }, 0)
                adapter.onBindViewHolder(holder, 0)
            }
            return holder
        }
        val connecting = row(ConnectionState.CONNECTING)
        assertEquals(listOf(true, false, false), listOf(connecting.progressView, connecting.statusView, connecting.bindButton).map { it.visibility == View.VISIBLE })
        assertEquals(host.getString(R.string.scan_device_connecting), connecting.hintView.text.toString())
        val connected = row(ConnectionState.CONNECTED)
        assertEquals(listOf(false, true, false), listOf(connected.progressView, connected.statusView, connected.bindButton).map { it.visibility == View.VISIBLE })
    }

    @Test
    fun qrCodeOfNoDeviceShowsInvalidCodeAndBindsNothing() {
        scanIsInvalid("sample://device/SOMETHING-ELSE")
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
    }

    /** The QR code [text] is read: the error dialog says the code is invalid, and the device is not linked. */
    private fun scanIsInvalid(text: String) {
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, text)
        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.bind_qr_invalid_message), shadowOf(dialog).message.toString())
        assertFalse(device.connected)
    }

    /** A QR code of the device link with no serial after it: the dialog says the code is invalid, and the backend is asked nothing. */
    @Test
    fun qrCodeWithABlankSerialIsInvalidAndAsksTheBackendNothing() {
        scanIsInvalid("sample://device/ ")
        assertFalse(backend.requests.toString(), backend.requests.any { it.contains("/app/api/device/") })
    }

    /** The phone is offline when the QR code is read: the device lookup fails, the dialog says the bind failed, and nothing is connected or bound. */
    @Test
    fun qrBindOfflineSaysTheBindFailedAndConnectsNothing() {
        goOffline()
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")

        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.bind_failed_message), shadowOf(dialog).message.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectingOverlay).visibility)
        assertFalse(backend.requests.toString(), backend.requests.any { it.contains("/app/api/device/") })
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(device.connected)
    }

    /** The QR code's device has no Bluetooth address on record: the dialog says so, and nothing is connected or bound. */
    @Test
    fun qrCodeOfADeviceWithNoBluetoothAddressIsToldAndBindsNothing() {
        backend.rides.registerDevice("NV-0002", null, "SQB101")
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0002")

        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.bind_ble_mac_missing_message), shadowOf(dialog).message.toString())
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertNull(backend.rides.device("NV-0002")!!.boundUserId)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(device.connected)
    }

    /** The backend refuses the QR bind once the link is up (another account bound the device meanwhile): the link is let go and the dialog gives the backend's reason. */
    @Test
    fun qrBindRefusedOnceTheLinkIsUpShowsTheReasonAndLetsTheLinkGo() {
        val backendLock = BackendStub::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(backend)!!
        val owner = accounts.createUser(phone = "13900000002").id
        val sent = backend.requests.size
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")
        // The bind-info lookup found the device free; once the link is up, the bind request waits while another account takes it.
        while (!device.connected) Thread.onSpinWait()
        synchronized(backendLock) {
            await("the bind request") { "POST /app/api/device/bind".takeIf { it in backend.requests.drop(sent) } }
            backend.rides.device("NV-0001")!!.boundUserId = owner
        }
        // The disconnect holds a second of the app's clock before the dialog shows.
        val dialog: AlertDialog = await("the error dialog") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ShadowAlertDialog.getLatestAlertDialog()
        }
        assertEquals("设备已被其他账号绑定", shadowOf(dialog).message.toString())
        await("the link let go") { true.takeIf { !device.connected } }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(owner, backend.rides.device("NV-0001")!!.boundUserId)
    }

    /** Location is off when the QR code's device is bound: the dialog asks for it and its OK opens the location settings; nothing is connected or bound. */
    @Test
    fun qrBindWithLocationOffAsksForLocationAndBindsNothing() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")
        val dialog: AlertDialog = await("the location prompt") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.ble_location_off_dialog_message), shadowOf(dialog).message.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectingOverlay).visibility)
        tap { dialog.getButton(AlertDialog.BUTTON_POSITIVE) }
        val settings = await("the location settings") { shadowOf(app).nextStartedActivity }
        assertEquals("com.valvivio.novuto.location.LocationSettingsActivity", settings.component?.className)
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertFalse(device.connected)
    }

    /** Bluetooth is off when the QR code's device is bound: the system is asked to turn it on; nothing is connected or bound. */
    @Test
    fun qrBindWithBluetoothOffAsksToTurnItOn() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, await("the Bluetooth prompt") { shadowOf(app).nextStartedActivity }.action)
        await("the button free again") { true.takeIf { activity.findViewById<View>(R.id.connectingOverlay).visibility == View.GONE } }
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertFalse(device.connected)
    }

    /** The rider denies Bluetooth on the permission screen the QR bind opens: the dialog says why, and nothing is connected or bound. */
    @Test
    fun qrBindWithTheBluetoothPermissionDeniedIsToldAndBindsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")
        val asking = await("the permission screen") { shadowOf(app).nextStartedActivity }
        assertEquals(BlePermissionActivity::class.java.name, asking.component?.className)
        val screen = open(BlePermissionActivity::class.java, asking)
        // Bluetooth denied, location granted: the screen closes with the denial.
        instrumentation.runOnMainSync {
            val asked = shadowOf(screen).lastRequestedPermission
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { if (asked.requestedPermissions[it].startsWith("android.permission.BLUETOOTH")) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED })
        }
        assertTrue(screen.isFinishing)
        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.ble_permission_denied), shadowOf(dialog).message.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectingOverlay).visibility)
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertFalse(device.connected)
    }

    /** The QR code's device is out of reach: the connect gives up, the dialog says why, and nothing is bound. */
    @Test
    fun qrBindOfADeviceOutOfReachShowsTheConnectFailureAndBindsNothing() {
        device.inRange = false
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "sample://device/NV-0001")
        // The client's connect gives up after 12 s.
        val dialog: AlertDialog = await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("BLE connection failed address=${device.address}", shadowOf(dialog).message.toString())
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertNull(backend.rides.device("NV-0001")!!.boundUserId)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(device.connected)
    }

    /** The QR screen brought back after the app was killed has no scan waiting for its code: it closes. */
    @Test
    fun aQrScreenRestoredWithNoScanWaitingCloses() {
        synchronized(BindAccessPolicy.lock) { BindAccessPolicy.pendingScan = null }
        lateinit var restored: QrScanActivity
        instrumentation.runOnMainSync { restored = Robolectric.buildActivity(QrScanActivity::class.java).create(Bundle()).get() }
        assertTrue(restored.isFinishing)
    }

    /** The rider opens the QR scan and refuses the camera: the scan ends as a failure, and the screen's dialog says why. */
    private fun refuseTheCameraForTheQrScan(): AlertDialog {
        val activity = open(ConnectionTypeActivity::class.java)
        tap { activity.findViewById(R.id.qrButton) }
        val qr = open(QrScanActivity::class.java, await("the QR screen") { shadowOf(app).nextStartedActivity })
        instrumentation.runOnMainSync {
            val asked = shadowOf(qr).lastRequestedPermission
            qr.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        return await("the error dialog") { ShadowAlertDialog.getLatestAlertDialog() }
    }

    /** A refused camera ends the QR scan as a failure, whose reason the screen shows. */
    @Test
    fun aRefusedCameraShowsWhyTheQrScanEnded() {
        assertEquals("camera permission denied", shadowOf(refuseTheCameraForTheQrScan()).message.toString())
    }

    /** With Bluetooth off, a failed QR scan says that Bluetooth is off instead of the scan's reason. */
    @Test
    fun aFailedQrScanWithBluetoothOffSaysBluetoothIsOff() {
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        assertEquals(app.getString(R.string.ble_dialog_bluetooth_off_message), shadowOf(refuseTheCameraForTheQrScan()).message.toString())
    }

    @Test
    fun qrCodeOfADeviceBoundToAnotherAccountIsRefusedBeforeConnecting() {
        backend.rides.device("NV-0001")!!.boundUserId = accounts.createUser(phone = "13900000000").id
        val activity = open(ConnectionTypeActivity::class.java)
        scan(activity, "NV-0001")

        val dialog: AlertDialog = await("the bound-elsewhere prompt") { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals(activity.getString(R.string.ble_prompt_message), shadowOf(dialog).message.toString())
        assertFalse(backend.requests.any { it == "POST /app/api/device/bind" })
        assertFalse(device.connected)
    }

    /** Job 34: the device page's openConnectionType opens this screen and answers the device bound there. */
    @Test
    fun thePagesConnectionTypeAnswersTheBoundDevice() {
        val ble = app.bridge.handlers.getValue("ble")
        val answer = CoroutineScope(Dispatchers.IO).async { ble.handle("openConnectionType", "{}") as BridgeResult }
        val screen = await("the connection type screen") { shadowOf(app).nextStartedActivity }
        scan(open(ConnectionTypeActivity::class.java, screen), "sample://device/NV-0001")
        val result = runBlocking { withTimeout(30_000) { answer.await() } }
        assertEquals(0 to "connected", result.code to result.message)
        assertTrue(result.data.toString(), result.data.toString().contains(device.address))
    }

    /** Leaving the screen by its back arrow answers the page's openConnectionType as cancelled (a call left waiting kept the screen from opening again). */
    @Test
    fun theBackArrowAnswersThePagesConnectionType() {
        val ble = app.bridge.handlers.getValue("ble")
        val answer = CoroutineScope(Dispatchers.IO).async { ble.handle("openConnectionType", "{}") as BridgeResult }
        val screen = open(ConnectionTypeActivity::class.java, await("the connection type screen") { shadowOf(app).nextStartedActivity })
        tap { screen.findViewById(R.id.backButton) }
        assertEquals(499 to "cancelled", runBlocking { withTimeout(10_000) { answer.await() } }.let { it.code to it.message })
    }

    /** Leaving the screen while a bind runs lets the device's link go (the bind is cancelled with the screen). */
    @Test
    fun leavingDuringABindLetsTheLinkGo() {
        val backendLock = BackendStub::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(backend)!!
        fun leave(bind: () -> Activity, meanwhile: () -> Any) {
            val screen = bind()
            // From the moment the link comes up, the backend holds what it is sent.
            while (!device.connected) Thread.onSpinWait()
            synchronized(backendLock) {
                meanwhile()
                tap { screen.findViewById(if (screen is ScanBleActivity) R.id.btnBack else R.id.backButton) }
                // As on a phone, the finished screen is destroyed.
                instrumentation.runOnMainSync { opened.single { it.get() === screen }.pause().stop().destroy() }
                await("the link let go") { true.takeIf { !device.connected } }
            }
            // The disconnect then holds a second of the app's clock before it lets the next one in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        val qr = { open(ConnectionTypeActivity::class.java).also { scan(it, "sample://device/NV-0001") } }
        fun bindRequested(): () -> Any {
            val sent = backend.requests.size
            return { await("the bind request") { "POST /app/api/device/bind".takeIf { it in backend.requests.drop(sent) } } }
        }
        // While the QR screen waits for the link to be ready, while the backend binds, and while it
        // binds a device from the scan.
        leave(qr) {}
        leave(qr, bindRequested())
        leave(::bindFromScan, bindRequested())
    }

    /** Job 34: the device page's QR scan connects the device whose name the code holds, and refuses other names. */
    @Test
    fun thePagesQrScanConnectsTheNamedDevice() {
        val ble = app.bridge.handlers.getValue("ble")
        fun scanFromPage(code: String): BridgeResult {
            val answer = CoroutineScope(Dispatchers.IO).async { ble.handle("scanQrAndConnect", """{"timeoutMs":10000}""") as BridgeResult }
            read(code)
            return runBlocking { withTimeout(30_000) { answer.await() } }
        }
        assertEquals(400 to "unsupported device name", scanFromPage("NV-0001").let { it.code to it.message })
        assertFalse(device.connected)
        val connected = scanFromPage(device.name)
        assertEquals(connected.toString(), 0, connected.code)
        assertTrue(device.connected)
    }

    /** Job 34: the page's QR scan of a bike that is not in reach: the page is told device not found, its state event says failed, and nothing links. */
    @Test
    fun thePagesQrScanOfADeviceOutOfReachAnswersNotFound() {
        val page = LinkObjects().apply { openPage() }
        val answer = CoroutineScope(Dispatchers.IO).async { page.bridge.handle("scanQrAndConnect", """{"timeoutMs":2000}""") as BridgeResult }
        read("SQB101_6A9999")
        val result = runBlocking { withTimeout(30_000) { answer.await() } }
        assertEquals(400 to "device not found", result.code to result.message)
        // The event was posted to the main thread before the answer.
        instrumentation.waitForIdleSync()
        val last = page.pageEvents("ble.connectionStateChanged").last()
        assertEquals("failed" to "未找到同名蓝牙设备", last["state"]!!.jsonPrimitive.content to last["message"]!!.jsonPrimitive.content)
        assertFalse(device.connected)
    }
}
