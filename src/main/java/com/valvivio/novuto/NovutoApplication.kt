package com.valvivio.novuto

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import app.login.ConnectionStateNotifier
import app.login.SingletonComponentImpl
import app.bridge.NativeBridgeHandler
import app.bridge.RequestCoalescer
import app.bridge.RideSessionBridgeHandler
import app.imagepicker.MediaActionHandler
import app.net.NetworkConnectivityChecker
import app.platform.appLocationBridgeHandler
import app.platform.appToastBridgeHandler
import app.ride2.HeartbeatLifecycleObserver
import app.ride2.RideFinishSyncScheduler
import app.ride2.RideSessionController
import app.ride2.RideSessionManager3
import app.ride2.RideStartObserver
import app.ride4.OverlayController
import app.ride4.RideStatsHolder
import app.ride4.RideStatsRuntime
import app.ride4.RideStatsRuntimeDependencies
import app.ride4.SheetController
import app.webbridge.BridgeHandler
import app.webbridge.BridgeRegistry
import app.wechat.WeChatShareBridge
import com.valvivio.novuto.core.ble.bridge.BridgeEvents
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.navi.NaviSetting
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.core.data.auth.AuthDataStore
import dagger.hilt.android.HiltAndroidApp
import dagger.hilt.android.internal.managers.ApplicationComponentManager
import dagger.hilt.android.internal.modules.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The application: it owns the singleton component the activities and services are injected
 * from, and the four tabs' bridge registries with the page modules registered on them.
 */
@HiltAndroidApp
class NovutoApplication : Application(), GeneratedComponentManager<Any>, Configuration.Provider {

    private val componentManager = ApplicationComponentManager {
        SingletonComponentImpl(ApplicationContextModule(this))
    }

    lateinit var bridge: BridgeRegistry
    lateinit var bridge2: BridgeRegistry
    lateinit var bridge3: BridgeRegistry
    lateinit var bridge4: BridgeRegistry
    lateinit var rideBleBridgeHandler: RideBleBridgeHandler

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    /** WorkManager starts on first use with its defaults (the ride finish sync worker). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val component = generatedComponent() as SingletonComponentImpl
        bridge = component.bridge1Provider.get() as BridgeRegistry
        bridge2 = component.bridge2Provider.get() as BridgeRegistry
        bridge3 = component.bridge3Provider.get() as BridgeRegistry
        bridge4 = component.bridge4Provider.get() as BridgeRegistry
        rideBleBridgeHandler = component.rideBleBridgeHandlerProvider.get() as RideBleBridgeHandler
        // Device connection and OTA progress go to every tab's page as bridge events (the
        // handler's routines); a failed connect is reported to them too.
        rideBleBridgeHandler.bridge = BridgeEvents(listOf(bridge, bridge2, bridge3, bridge4))
        rideBleBridgeHandler.stateReporter = { state, message, name, address ->
            ConnectionStateNotifier(this, 0).invoke(state, message, name, address)
        }
        // The navigation page's stats views are built outside the component and read the sheet,
        // its holder and overlay here; the navigation view model's stats controller shares them.
        val overlay = OverlayController()
        RideStatsRuntime.dependencies = RideStatsRuntimeDependencies(
            SheetController(this, overlay),
            RideStatsHolder(RideSessionManager3(
                component.rideSessionControllerProvider.get() as RideSessionController,
                component.rideScopeProvider.get() as CoroutineScope,
            )),
            overlay,
        )
        // Each time the app comes to the foreground, finished rides still in the outbox are synced.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            RideStartObserver(component.rideFinishSyncSchedulerProvider.get() as RideFinishSyncScheduler)
        )
        // ... and the device link is brought back (HeartbeatLifecycleObserver).
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            component.deviceSessionObserverProvider.get() as HeartbeatLifecycleObserver
        )
        // AMap's location, map and navigation SDKs refuse to start until the user has seen and
        // agreed to the privacy agreement. Login and registration require it, so a stored session
        // (this run's sign-in or an earlier one) is the record that the user agreed. It is read off
        // the main thread, which a caller may block on the same store.
        ProcessLifecycleOwner.get().lifecycleScope.launch(Dispatchers.IO) {
            (component.authDataStoreProvider.get() as AuthDataStore).getSession().first { it != null }
            MapsInitializer.updatePrivacyShow(this@NovutoApplication, true, true)
            MapsInitializer.updatePrivacyAgree(this@NovutoApplication, true)
            AMapLocationClient.updatePrivacyShow(this@NovutoApplication, true, true)
            AMapLocationClient.updatePrivacyAgree(this@NovutoApplication, true)
            NaviSetting.updatePrivacyShow(this@NovutoApplication, true, true)
            NaviSetting.updatePrivacyAgree(this@NovutoApplication, true)
        }
        // Every tab's page reaches the same module instances; each tab's "nav" is its own
        // (MainShell registers it).
        val modules = mapOf(
            "ble" to rideBleBridgeHandler,
            "native" to NativeBridgeHandler(
                component.httpClientProvider.get() as OkHttpClient,
                component.networkConnectivityCheckerProvider.get() as NetworkConnectivityChecker,
                RequestCoalescer(),
            ),
            "app" to appLocationBridgeHandler(this),
            "toast" to appToastBridgeHandler(this),
            "media" to MediaActionHandler(this),
            "share" to WeChatShareBridge(this),
            "ride" to RideSessionBridgeHandler(component.rideSessionControllerProvider.get() as RideSessionController),
            "appInfo" to component.appInfoBridgeHandlerProvider.get() as BridgeHandler,
            "storage" to component.storageBridgeHandlerProvider.get() as BridgeHandler,
            "systemSettings" to component.systemSettingsBridgeHandlerProvider.get() as BridgeHandler,
            "liveRide" to component.liveRideBridgeHandlerProvider.get() as BridgeHandler,
            "intent" to component.platformIntentLauncherProvider.get() as BridgeHandler,
            "file" to component.platformFileExporterProvider.get() as BridgeHandler,
        )
        for (registry in listOf(bridge, bridge2, bridge3, bridge4)) {
            modules.forEach { (name, handler) -> registry.register(name, handler) }
        }
    }
}
