/*
 * Keeps the app in the foreground while a ride is running by posting an ongoing, low-importance
 * notification. Each start intent creates the channel and reposts the notification under one fixed
 * id. The with-device extra picks the notification text and the foreground service type. A release
 * intent removes the notification and stops the service.
 */
package com.valvivio.novuto.feature.ride.session

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * 骑行保活前台服务：骑行进行中（ACTIVE/PAUSED）保持进程在前台，使定位与设备数据在后台继续记录。
 * RideSessionController.updateForegroundServices starts it with [ACTION_START] and releases it with
 * [ACTION_RELEASE] once the ride is no longer running.
 */
class RideKeepAliveForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The release check comes first, so a release never posts a notification. Any other intent
        // is treated as a start, including a null intent from a sticky restart.
        if (intent?.action == ACTION_RELEASE) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing intent or extra gives false, so a restarted service records location only.
        val withDevice = intent?.getBooleanExtra(EXTRA_WITH_DEVICE, false) ?: false
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(NOTIFICATION_CHANNEL_ID, "Ride in progress", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Ride in progress")
            .setContentText(
                if (withDevice) "Recording location and ride device data" else "Recording location"
            )
            .setOngoing(true)
            .build()
        // The device type is added only for a ride with a device, since it needs the Bluetooth
        // connect permission.
        var type = 0
        // Below API 29 the type stays 0, with no location or device type.
        if (Build.VERSION.SDK_INT >= 29) {
            type = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            if (withDevice) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        // START_STICKY asks the system to recreate the service if it is killed, usually with a
        // null intent.
        return START_STICKY
    }

    companion object {
        const val ACTION_START = "com.valvivio.novuto.feature.ride.action.KEEP_ALIVE_START"
        const val ACTION_RELEASE = "com.valvivio.novuto.feature.ride.action.KEEP_ALIVE_RELEASE"
        const val EXTRA_WITH_DEVICE = "with_device"
        private const val NOTIFICATION_CHANNEL_ID = "ride_keep_alive"
        private const val NOTIFICATION_ID = 3002
    }
}
