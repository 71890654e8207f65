package com.valvivio.novuto.ble

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.CalibrationApi
import app.ble.calibration.PermissionRequester
import app.calibration.BleDeviceItem
import app.calibration.DeviceAdapter
import app.calibration.DeviceBindTask
import app.calibration.DeviceRepository
import app.calibration.LifecycleCollectorStarter
import app.calibration.ScanBleCallback
import app.calibration.ScanFailureHandler
import app.calibration.ScanStartCoroutine
import app.calibration.CountdownSuspend
import app.calibration.DelayedLaunchSuspend
import app.calibration.ScannerFlowSuspend
import app.ride3.BleClient
import app.ride3.ConnectionState
import app.ride3.EventSink
import app.ride3.RideDevice
import app.route.DispatchFunction
import bluetooth2.BleScanner
import com.valvivio.novuto.R
import com.valvivio.novuto.core.data.auth.AuthDataStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Scans for ride devices, lists them and binds the one the user picks. A bound device opens its
 * page in MainActivity (DeviceBindTask).
 */
@AndroidEntryPoint
class ScanBleActivity : Hilt_ScanBleActivity() {

    @Inject
    lateinit var client: BleClient

    @Inject
    lateinit var scanner: BleScanner

    @Inject
    lateinit var blePermissionRequester: PermissionRequester

    @Inject
    lateinit var deviceApi: CalibrationApi

    @Inject
    lateinit var authDataStore: AuthDataStore

    @Inject
    lateinit var connectionLogger: EventSink

    /** Built on first use, once the injected API is set. */
    val deviceRepository: DeviceRepository by lazy { ScanBleCallback(this, 0)() as DeviceRepository }

    lateinit var tvStatus: TextView
    lateinit var tvHint: TextView
    lateinit var scanAnimationWebView: WebView
    lateinit var adapter: DeviceAdapter

    /** Listed devices by address, in the order they were found. */
    val devicesByAddress = LinkedHashMap<String, BleDeviceItem>()

    /** The device whose connection is being started, before its connect request is sent. */
    var pendingDevice: RideDevice? = null

    /** The address a connect request was sent for, until it connects or fails. */
    var connectingAddress: String? = null

    /** The address of the device that connected from this screen. */
    var lastDeviceAddress: String? = null

    /** Set while the connected device is being bound, so the bind starts once. */
    var bleEnabled = false

    /** Counts scans; a scan's helpers stop once a newer one starts. */
    var scanSession = 0
    var scanDeadline = 0L
    var scanActive = false
    var scanJob: Job? = null

    /** Set after sending the user to the location settings, so the scan is retried on return. */
    var resumeCheckPending = false

    /** The system's Bluetooth prompt: once Bluetooth is on the scan starts a second later, a refusal closes the screen. */
    private val bluetoothPrompt = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) lifecycleScope.launch { DelayedLaunchSuspend(this@ScanBleActivity).run() } else finish()
    }

    /** What ScanStartCoroutine calls when Bluetooth is off: the prompt, answered to [bluetoothPrompt]. */
    fun requestBleEnablement() = bluetoothPrompt.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))

    val animationLoader = AnimationLoader()

    /** Whether the scan animation page is loaded in [scanAnimationWebView]. */
    class AnimationLoader {
        var isLoaded = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_scan_ble)
        tvStatus = findViewById(R.id.tvStatus)!!
        tvHint = findViewById(R.id.tvHint)!!
        scanAnimationWebView = findViewById(R.id.scanAnimationWebView)!!
        scanAnimationWebView.setBackgroundColor(0)
        // The bind button of a listed device: one connection attempt at a time (DispatchFunction kind 8).
        val onBindClick = DispatchFunction(this, 8)
        adapter = DeviceAdapter { item -> onBindClick(item.device) }
        val list = findViewById<RecyclerView>(R.id.deviceList)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        findViewById<View>(R.id.btnBack)!!.setOnClickListener { finish() }

        lifecycleScope.launch { LifecycleCollectorStarter(this@ScanBleActivity).run() }
        lifecycleScope.launch { ScanStartCoroutine(this@ScanBleActivity).run() }
    }

    override fun onResume() {
        super.onResume()
        // Back from the location settings: check again and scan.
        if (resumeCheckPending) {
            resumeCheckPending = false
            lifecycleScope.launch { ScanStartCoroutine(this@ScanBleActivity).run() }
        }
    }

    override fun onDestroy() {
        scanJob?.cancel()
        scanAnimationWebView.destroy()
        super.onDestroy()
    }

    /** Binds the device that connected from this screen. */
    suspend fun connectToDevice(device: RideDevice) {
        DeviceBindTask(this, device).run()
    }

    companion object {
        private const val SCAN_TIMEOUT_MS = 15_000L

        /** A still placeholder shown while scanning. */
        private const val SCAN_ANIMATION_HTML =
            "<html><body style=\"margin:0;background:transparent\"><div style=\"margin:24px auto;" +
                "width:96px;height:96px;border-radius:48px;background:#2E7DF6\"></div></body></html>"

        /** Starts a new scan session: the list is cleared and found devices are added to it. */
        @JvmStatic
        fun startScan(activity: ScanBleActivity) {
            activity.scanJob?.cancel()
            activity.scanSession += 1
            val session = activity.scanSession
            activity.devicesByAddress.clear()
            activity.adapter.submitList(emptyList())
            activity.scanActive = false
            activity.scanDeadline = System.currentTimeMillis() + SCAN_TIMEOUT_MS
            activity.tvStatus.text = activity.getString(R.string.scan_status_scanning)
            activity.tvHint.visibility = View.VISIBLE
            if (!activity.animationLoader.isLoaded) {
                activity.animationLoader.isLoaded = true
                activity.scanAnimationWebView.loadDataWithBaseURL(null, SCAN_ANIMATION_HTML, "text/html", "utf-8", null)
            }
            activity.scanJob = activity.lifecycleScope.launch { ScannerFlowSuspend(session, activity).run() }
            activity.lifecycleScope.launch { CountdownSuspend(session, activity).run() }
        }

        /** Marks [device] as connecting and sends the connect request. */
        @JvmStatic
        suspend fun startConnect(activity: ScanBleActivity, device: RideDevice) {
            activity.pendingDevice = device
            try {
                activity.connectingAddress = device.address
                activity.devicesByAddress[device.address]?.let {
                    activity.devicesByAddress[device.address] = it.copy(connectionState = ConnectionState.CONNECTING)
                }
                activity.adapter.submitList(activity.devicesByAddress.values.toList())
                ScanFailureHandler(activity, device).run()
            } finally {
                activity.pendingDevice = null
            }
        }
    }
}
