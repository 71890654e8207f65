/*
 * Shows one ongoing, low-importance notification with the ride's pause state and speed, taken from
 * LiveStateStore's current snapshot, and removes it on cancel. Every show reposts under the same
 * fixed id, so repeated calls refresh a single notification instead of stacking new ones.
 */
package app.live

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.ride2.DeviceState
import java.util.Locale

/** 实时骑行通知：骑行进行中显示一条常驻通知，结束后移除。 */
class LiveNotificationPresenter(
    private val context: Context,
    private val stateStore: LiveStateStore,
) {
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Posts or refreshes the notification from the store's current state. */
    fun show() {
        val state = stateStore.current()
        // Creating a channel whose id already exists adds no second channel, so this can run on
        // every refresh.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Live ride", NotificationManager.IMPORTANCE_LOW)
        )
        // Only PAUSED gets its own title; every other status, IDLE included, reads Riding.
        val title = if (state.status == DeviceState.PAUSED) "Ride paused" else "Riding"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(String.format(Locale.US, "%.1f km/h", state.speedKmh))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // Because the notification is posted with setOnlyAlertOnce, a refresh under this id
        // updates the text without alerting again.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel() {
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private companion object {
        const val CHANNEL_ID = "live_ride"
        const val NOTIFICATION_ID = 3003
    }
}
