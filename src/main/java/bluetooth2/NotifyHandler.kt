/*
 * Turns each notification into zero or more complete frames and routes every frame to exactly one
 * consumer. The frame decoder keeps partial bytes in its buffer between calls;
 * resetConnectionState clears that buffer. The OTA flag is tested before the flash flag, so when
 * both are set, frames go to the OTA channel.
 */
package bluetooth2

import android.bluetooth.BluetoothDevice
import android.util.Log
import app.ride3.FlashTransportFrame
import app.ride3.OtaTransportFrame
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.data.Data

/**
 * 处理 BLE 通知的回调
 *
 * 通过分包解码器将通知数据转换为完整的协议帧，
 * 并根据当前状态（OTA/Flash/普通）分发到对应的队列。
 *
 * @param manager RideBleManager 实例，用于访问共享状态
 */
internal class NotifyHandler(
    private val manager: RideBleManager,
) : DataReceivedCallback {
    override fun onDataReceived(device: BluetoothDevice, notification: Data) {
        // 1. 获取通知数据
        val notificationPayload = notification.value
        // A notification without a value is logged and dropped, and the decoder is not touched.
        if (notificationPayload == null) {
            Log.w("NordicRideBle", "BLE notify received null payload")
            return
        }
        // 2. 解码数据帧（处理分包）
        val decodedFrames = manager.frameDecoder.decode(notificationPayload)
        decodedFrames.forEach { frame ->
            // 3. 根据状态分发到对应队列
            if (manager.otaActive) {
                // OTA 模式：分发到 OTA 接收队列
                val enqueueResult = manager.otaChannel.trySend(
                    OtaTransportFrame(
                        generation = manager.connectionAttempt.get(),
                        frame = frame,
                    ),
                )
                // Both channels are unlimited, so a send fails only once the channel is closed,
                // and the frame is then lost.
                if (enqueueResult.isFailure) {
                    Log.w("NordicRideBle", "OTA frame enqueue failed")
                }
            } else if (manager.flashActive) {
                // Flash 模式：分发到 Flash 接收队列
                val enqueueResult = manager.flashChannel.trySend(
                    FlashTransportFrame(
                        generation = manager.flashOffset,
                        frame = frame,
                    ),
                )
                if (enqueueResult.isFailure) {
                    Log.w("NordicRideBle", "Flash frame enqueue failed")
                }
            } else {
                // 正常模式：分发到应用层接收流
                manager.frameReceiver.tryEmit(frame)
            }
        }
    }
}
