/*
 * Turns the BLE permission request into one suspending call that several callers can share.
 * ensureBlePermission returns at once if the permissions are already granted. Otherwise, under
 * BindAccessPolicy.lock, it either joins the deferred already stored in
 * BindAccessPolicy.lastResult or stores a new one and opens BlePermissionActivity. Every caller
 * then suspends on that same deferred, so only the caller that created it opens the permission
 * page.
 */
package app.calibration

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.ble.calibration.PermissionRequester
import com.valvivio.novuto.ble.BlePermissionActivity
import kotlinx.coroutines.CompletableDeferred

/**
 * BLE 权限请求器。
 *
 * 将权限请求封装为协程，使用 BindAccessPolicy 保存等待中的请求：
 * - 已有等待中的请求：不再启动权限页，直接等待其结果。
 * - 无等待中的请求：创建请求、启动权限页并等待结果。
 */
class BlePermissionRequester(private val context: Context) : PermissionRequester {
    override suspend fun ensureBlePermission(): Boolean {
        if (hasBlePermissions())
            return true
        val request: Request
        // 如果没有等待中的请求，则创建请求，并启动权限页
        synchronized(BindAccessPolicy.lock) {
            val listener = BindAccessPolicy.lastResult
            if (listener != null) {
                request = Request(listener, false)
            } else {
                val deferred = CompletableDeferred<Boolean>()
                BindAccessPolicy.lastResult = deferred
                request = Request(deferred, true)
            }
        }
        // 启动蓝牙权限页面
        if (request.shouldLaunch) {
            val intent = Intent(context, BlePermissionActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        // 等待权限页面返回结果
        return request.result.await()
    }

    /**
     * 检查 BLE 所需权限是否都已授予。
     */
    override fun hasBlePermissions(): Boolean {
        // Either fine or coarse location is enough. On Android 12 (S) and later, both scan and
        // connect must also be granted, while earlier versions need nothing more.
        val hasLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasBluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        return hasLocation && hasBluetooth
    }
}
