/*
 * Turns OTA download and transfer states into JSON snapshots and sends each one to the four
 * application bridges under "ble.otaStateChanged". With index 0 the instance only shows its String
 * argument as a short toast. With any other index, the argument must be a DownloadStatus. The
 * device name, session id and generation are read from rideBleBridgeHandler on every call, so each
 * snapshot shows the OTA context at the moment it is sent.
 */
package app.login

import android.widget.Toast
import app.ota.DownloadProgress
import app.ota.DownloadStatus
import app.ota.FailedResult
import app.ota.OtaFailureReason
import app.ota.TransferProgress
import com.valvivio.novuto.NovutoApplication
import org.json.JSONObject

class OtaStateNotifier(
    private val application: NovutoApplication,
    private val index: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (index == 0) {
            // The value must be a String here, or the cast throws.
            Toast.makeText(application, value as String, Toast.LENGTH_SHORT).show()
            return
        }

        val status = value as DownloadStatus
        // A null device name or session id becomes an empty string, so the key is always present
        // and its value is "" rather than missing.
        val deviceName = application.rideBleBridgeHandler.activeOtaDeviceName.orEmpty()
        val sessionId = application.rideBleBridgeHandler.activeOtaSessionId.orEmpty()
        val generation = application.rideBleBridgeHandler.activeOtaGeneration
        // The prefix ends in a comma so each branch can add its fields straight after it, e.g.
        // Idle with device "A", no session and generation 3 gives
        // {"deviceName":"A","sessionId":"","generation":3,"phase":"idle"}; generation is written
        // unquoted.
        val contextFields = buildString {
            append("\"deviceName\":").append(JSONObject.quote(deviceName))
            append(",\"sessionId\":").append(JSONObject.quote(sessionId))
            append(",\"generation\":").append(generation).append(",")
        }
        val snapshot = when (status) {
            DownloadStatus.Idle -> "{${contextFields}\"phase\":\"idle\"}"
            DownloadStatus.Checking -> "{${contextFields}\"phase\":\"checking\"}"
            DownloadStatus.Preparing -> "{${contextFields}\"phase\":\"preparing\"}"
            DownloadStatus.Finalizing -> "{${contextFields}\"phase\":\"finalizing\"}"
            DownloadStatus.Completed -> "{${contextFields}\"phase\":\"completed\"}"
            DownloadStatus.AlreadyCurrent -> "{${contextFields}\"phase\":\"alreadyCurrent\"}"
            DownloadStatus.OtaDownloadCancelled -> "{${contextFields}\"phase\":\"cancelled\"}"
            // Adds the same recoveryReason key that failed snapshots use, and the download and
            // transfer branches below both report their counts as sentBytes.
            DownloadStatus.OutcomeUnconfirmed -> "{${contextFields}\"phase\":\"outcomeUnconfirmed\",\"recoveryReason\":\"outcomeUnconfirmed\"}"
            is DownloadProgress -> "{${contextFields}\"phase\":\"downloading\",\"sentBytes\":${status.downloadedBytes},\"totalBytes\":${status.totalBytes}}"
            is TransferProgress -> "{${contextFields}\"phase\":\"transferring\",\"sentBytes\":${status.sentBytes},\"totalBytes\":${status.totalBytes}}"
            is FailedResult -> {
                val recoveryReason = status.recoveryReason
                // With no recovery reason the key is left out; otherwise the enum maps to its
                // camel-case string.
                val reason = if (recoveryReason == null) "" else ",\"recoveryReason\":${JSONObject.quote(when (recoveryReason) {
                    OtaFailureReason.DownloadNetwork -> "downloadNetwork"
                    OtaFailureReason.DownloadPackage -> "downloadPackage"
                    OtaFailureReason.BleDisconnected -> "bleDisconnected"
                    OtaFailureReason.OutcomeUnconfirmed -> "outcomeUnconfirmed"
                })}"
                "{${contextFields}\"phase\":\"failed\",\"message\":${JSONObject.quote(status.reason)}${reason}}"
            }
            // No other state type exists; one would be dropped rather than sent.
            else -> return
        }
        // A bridge with a null callback is skipped; the others get the same string.
        listOf(
            application.bridge,
            application.bridge2,
            application.bridge3,
            application.bridge4
        ).forEach { bridge ->
            bridge.callback?.invoke("ble.otaStateChanged", snapshot)
        }
    }
}
