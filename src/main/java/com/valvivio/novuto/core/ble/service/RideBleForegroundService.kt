/*
 * Foreground service that keeps a Bluetooth device connection running in the background. A stop or
 * release command is handed to a coroutine, and the service returns without entering the
 * foreground. Any other command posts an ongoing low-importance notification and enters the
 * foreground. A connect command that carries both a device address and a name then launches
 * connectDevice with them. All work runs in one IO scope, which is cancelled when the service is
 * destroyed.
 */
package com.valvivio.novuto.core.ble.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.ride3.BleClient
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@AndroidEntryPoint
class RideBleForegroundService : Hilt_RideBleForegroundService() {

    @Inject
    lateinit var rideBleManager: BleClient

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the other jobs in this
     * scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelled before super so no pending stop or connect work outlives the service.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == ACTION_STOP || action == ACTION_RELEASE) {
            serviceScope.launch { handleStopOrRelease(action, this@RideBleForegroundService) }
            // The system should not recreate the service after a stop or release.
            return START_NOT_STICKY
        }

        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing ID and the same values has no effect, so calling
        // this on every start is harmless.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Ride device connection",
                NotificationManager.IMPORTANCE_LOW,
            )
        )
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Ride device connected")
            .setContentText("Keeping the Bluetooth connection active in the background")
            .setOngoing(true)
            .build()
        // Called on every non-stop start, including a null intent from a sticky restart.
        startForeground(NOTIFICATION_ID, notification)

        if (intent?.action == ACTION_CONNECT) {
            val address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS)
            val name = intent.getStringExtra(EXTRA_DEVICE_NAME)
            // If either extra is missing, the service stays in the foreground but no connection is
            // attempted.
            if (address != null && name != null) {
                serviceScope.launch {
                    connectDevice(this@RideBleForegroundService, address, name)
                }
            }
        }

        // After the process is killed, the system may restart the service with a null intent; that
        // intent takes the notification path only.
        return START_STICKY
    }

    companion object {
        const val ACTION_CONNECT = "com.valvivio.novuto.core.ble.action.CONNECT"
        const val ACTION_STOP = "com.valvivio.novuto.core.ble.action.STOP"
        const val ACTION_RELEASE = "com.valvivio.novuto.core.ble.action.RELEASE"
        const val EXTRA_DEVICE_ADDRESS = "device_address"
        const val EXTRA_DEVICE_NAME = "device_name"
        private const val NOTIFICATION_CHANNEL_ID = "ride_ble_connection"
        private const val NOTIFICATION_ID = 3001
    }
}
