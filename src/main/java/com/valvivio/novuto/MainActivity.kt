/*
 * Hosts the main Compose screen once the user is in, and starts app-wide background syncs.
 * onCreate first hands the launch intent to RouteHandler. Under a lock on each coordinator, it
 * starts the telemetry sync unless its job is still active, and starts the pending-orders sync
 * only if it was never started. It then sets MainContainerScreen inside the app theme. onNewIntent
 * stores each later intent and routes it the same way.
 */
package com.valvivio.novuto

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.rememberNavController
import app.ride3.BleClient
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import app.navigation2.RouteHandler
import app.ride2.PendingOrdersSync
import app.ride2.TelemetrySyncManager
import app.theme.NovutoPhoneTheme

/**
 * 主 Activity
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * HomeFlash 同步统一协调器。
     */
    @Inject
    lateinit var homeFlashSyncCoordinator: TelemetrySyncManager

    /**
     * 待处理订单同步协调器。
     */
    @Inject
    lateinit var pendingOrdersSyncCoordinator: PendingOrdersSync

    @Inject
    lateinit var bleClient: BleClient

    /** Set once the disconnected device has been handled; cleared when the flash sync is ended. */
    var restored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContent, so the window already draws behind the
        // system bars when content is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        RouteHandler.handleIntent(intent)

        // 启动 HomeFlash 同步；已有同步任务仍在运行时不重复启动
        val homeFlashSync = homeFlashSyncCoordinator
        // Locking on the coordinator keeps two activity instances from both seeing a null or
        // finished job and launching two syncs; a finished job is replaced, so a later activity
        // restarts the sync.
        synchronized(homeFlashSync) {
            val job = homeFlashSync.syncJob
            if (job == null || !job.isActive) {
                homeFlashSync.syncJob = homeFlashSync.scope.launch { homeFlashSync.sync() }
            }
        }

        // 启动待处理订单同步，只启动一次
        val pendingOrdersSync = pendingOrdersSyncCoordinator
        synchronized(pendingOrdersSync) {
            // The flag is set inside the lock before launching, so only one caller launches;
            // nothing here resets it, so a later activity never restarts this sync.
            if (!pendingOrdersSync.started) {
                pendingOrdersSync.started = true
                pendingOrdersSync.scope.launch { pendingOrdersSync.sync() }
            }
        }

        // 设置 Compose 内容
        setContent {
            NovutoPhoneTheme {
                // 创建导航控制器
                val navController = rememberNavController()

                // 创建全局 ViewModel，用于跨 Fragment 共享数据
                val homeViewModel: DefaultActionsViewModel = hiltViewModel()

                // 主界面：固定显示主容器（首页）
                MainContainerScreen(
                    navController = navController,
                    homeViewModel = homeViewModel,
                    onNavigateToMall = {
                        // 跳转到 H5 商城
                        navController.navigateToWebView(
                            title = "商城",
                            urlArgs = H5UrlArgs(H5Urls.mall)
                        )
                    }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // created the activity.
        setIntent(intent)
        RouteHandler.handleIntent(intent)
    }

}
