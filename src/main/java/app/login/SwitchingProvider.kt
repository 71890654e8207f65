/*
 * Maps an integer id to the construction of one app-wide object: the BLE stack and its file
 * loggers, the OkHttp and Retrofit network layer, the auth session, database DAOs and
 * repositories, the ride session, location and live-ride pieces, and the web-bridge handlers.
 * get() picks one branch of a single when, fetches each dependency through the component's other
 * providers, and casts each one to the type its constructor or DataModule factory expects.
 * Dependencies are pulled on demand, so the first get() of a high-level id such as 41 or 76 builds
 * its whole dependency tree through further provider calls. Every branch that needs a Context
 * takes the application context from the component's ApplicationContextModule.
 */
package app.login

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.api.AccountApi
import app.api.AuthApi
import app.api.CalibrationApi
import app.api.ProfileApi
import app.api.RideFinishApi
import app.api.TelemetryApi
import bluetooth2.BleScanner
import bluetooth2.RideBleManager as BleTransport
import bluetooth2.BluetoothConnection as BluetoothAdapterScanner
import posture.calibration.PostureCalibrationSync as CalibrationController
import posture.calibration.AudioPlayer as CalibrationPrompter
import app.ride5.ChartHistory
import app.ride5.RideDashboardLogger
import app.ride6.FilteredLocationTracker
import app.ride5.RideLogWriter
import location.filter.FilteredLocationAdapter
import app.ride3.BleClient
import app.ride3.BleHeartbeatManager as BleClientImpl
import app.ride3.EventSink as ConnectionLogger
import app.ride3.LogFileNaming as DeviceRawLogger
import app.ride3.DeviceStore
import app.ride3.FileLogSink as FileConnectionLogger
import app.ride3.FileLogger as FileInteractionLogger
import app.ride3.RotatingFileLogger as FileOtaUpgradeLogger
import app.ride3.Logger as InteractionLogger
import app.ride3.ConnectionListener as OtaUpgradeLogger
import app.ride3.DeviceStorage as PreferencesDeviceStore
import app.webbridge.BridgeRegistry
import app.launch.CalibrationLauncher
import app.launch.ConnectionTypeLauncher
import app.ble.calibration.PermissionRequester
import app.launch.QrCodeScanner
import app.launchers.ActivityCalibrationLauncher
import app.launchers.ActivityConnectionTypeLauncher
import app.launchers.ActivityPermissionRequester
import app.launchers.ActivityQrCodeScanner
import app.live.LiveNotificationPresenter
import app.live.LiveRideCoordinator
import app.live.LiveRideSource
import app.live.LiveStateStore
import app.logging.InteractionLoggingInterceptor
import app.navigation.RideNavigator
import app.net.AcceptLanguageInterceptor
import app.net.AuthTokenInterceptor as AuthHeaderInterceptor
import app.net.AuthBridge as AuthSessionBridge
import app.net.ErrorContextProvider as AuthTokenProvider
import app.net.EmptyBodyInterceptor as EmptyBodyResponseInterceptor
import app.net.AccessLogger as HttpInteractionLogger
import app.net.LambdaDispatcher as JsonBuilderAction
import app.net.NetworkConnectivityChecker
import app.net.OfflineInterceptor as NetworkConnectivityInterceptor
import app.net.TokenSyncListener as SessionExpiredHandler
import app.net.SessionRefreshInterceptor as TokenRefreshInterceptor
import app.ota.OtaContext as FirmwareDownloader
import app.ota.PlaceholderMessage as FirmwareSource
import app.ota.OtaUpgradeManager
import app.platform.PlatformFileExporter
import app.platform.PlatformIntentLauncher
import app.ride2.BleReconnectController
import app.ride2.CalibrationController as DeviceCalibrationReader
import app.ride2.RideHeartbeat as DeviceSessionBinder
import app.ride2.HeartbeatLifecycleObserver as DeviceSessionObserver
import app.ride2.TelemetrySyncManager as FlashTelemetryController
import app.ride2.FlashTelemetryUploader
import app.ride2.PendingOrdersSync as PendingRideSync
import app.ride2.SessionAction as RideContextHolder
import app.ride2.RideFinishSyncScheduler
import app.ride2.RideFinishSyncer
import app.ride2.RotatingFileLogger as RideFlowLogger
import app.ride2.SampleLogger as RideGpsLogger
import app.ride2.NetworkCheckerHolder as RideNetworkMonitor
import app.ride2.FeedbackPlayer as RideNotifier
import app.ride2.RideSessionController
import app.ride.RideSessionMonitor
import app.ride.RideSoundPlayer
import app.ride5.RideStateHolder
import app.ride2.RideMotionTracker as RideTimeSource
import app.ride.RideVibrationPlayer
import app.download.DownloadManager as PlaceSearchService
import app.ride2.SessionAction as RideSensorReader
import app.session.MainThreadSessionExpiredHandler
import app.session.ReauthTrigger
import auth.login.AuthContextHolder as LoginCoordinator
import auth.EmailRegisterDraft as LoginFormState
import auth.login.WechatLoginManager as LoginLauncher
import auth.login.AuthSessionNavigator as LoginSessionNavigator
import app.time.SystemTimeProvider
import app.time.TimeProvider
import app.webbridge.AppInfoBridgeHandler
import app.webbridge.LiveRideBridgeHandler
import app.webbridge.StorageBridgeHandler
import app.webbridge.SystemSettingsBridgeHandler
import auth.H5AuthStateWriter as Q_2
import com.valvivio.novuto.core.ble.bridge.RideBleBridgeHandler
import com.valvivio.novuto.core.data.DataModule_ProvideAuthSessionBridgeFactory
import com.valvivio.novuto.core.data.DataModule_ProvideAuthTokenProviderFactory
import com.valvivio.novuto.core.data.DataModule_ProvideDatabaseFactory
import com.valvivio.novuto.core.data.DataModule_ProvideFlashTelemetryRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvidePostureCalibrationDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvidePostureCalibrationRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvideRideFinishOutboxRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvideRiderProfileDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvideRiderProfileRepositoryFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryDaoFactory
import com.valvivio.novuto.core.data.DataModule_ProvideTelemetryRepositoryFactory
import com.valvivio.novuto.core.data.NovutoDatabase
import com.valvivio.novuto.core.data.RideRepository
import com.valvivio.novuto.core.data.auth.AccountRepository
import com.valvivio.novuto.core.data.auth.AuthDataStore
import com.valvivio.novuto.core.data.auth.AuthRepository
import com.valvivio.novuto.core.data.auth.AuthSessionBridgeImpl
import com.valvivio.novuto.core.data.auth.AuthSessionGate
import com.valvivio.novuto.core.data.auth.AuthTokenHolder
import com.valvivio.novuto.core.data.auth.ProfileRepository
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore
import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository
import com.valvivio.novuto.core.data.profile.RiderProfileDao
import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository
import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository
import com.valvivio.novuto.core.data.telemetry.TelemetryDao
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.io.File
import androidx.work.WorkManager
import com.valvivio.novuto.BuildConfig
import dagger.internal.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

// Creates the singleton binding that belongs to the given id. Several imports above are aliases:
// this file names classes as an earlier version of the app did (BleClientImpl, LoginCoordinator ...),
// and each alias maps such a name to the class that stands for it now.
class SwitchingProvider<T>(
    @JvmField val component: SingletonComponentImpl,
    @JvmField val id: Int
) : Provider<T> {
    /**
     * Each call runs the selected branch again, and get() stores no instance itself, so whether
     * callers share an object depends on how the component holds this provider. If a dependency
     * throws while it is being fetched, the branch stops before its constructor runs and the
     * exception leaves get() as it is.
     */
    override fun get(): T {
        // Dependencies come from the component's providers, never from other branches of this
        // switch. Any other id, including 39, 40 and 53, throws AssertionError carrying the id.
        val result: Any? = when(id) {
        // Ids 0 to 4 each construct a separate BridgeRegistry: 0 to 3 are the four tab pages', and 4
        // is read by nothing (the web page screen makes its own). Events posted on one are not on the
        // others unless the caller gets them from the same id.
        0 -> BridgeRegistry()
        1 -> BridgeRegistry()
        2 -> BridgeRegistry()
        3 -> BridgeRegistry()
        4 -> BridgeRegistry()
        // Twelve collaborators are read from the component here, and the flash telemetry
        // controller is read inline in the call below. The handler also gets a scope created in
        // this branch, for fourteen arguments in all.
        5 -> {
            val scanner = component.bleScannerProvider.get() as BleScanner
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val qrCodeScanner = component.qrCodeScannerProvider.get() as QrCodeScanner
            val permissionRequester = component.permissionRequesterProvider.get() as PermissionRequester
            val connectionTypeLauncher = component.connectionTypeLauncherProvider.get() as ConnectionTypeLauncher
            val calibrationLauncher = component.calibrationLauncherProvider.get() as CalibrationLauncher
            val connectionLogger = component.connectionLoggerProvider.get() as ConnectionLogger
            val otaUpgradeManager = component.otaUpgradeManagerProvider.get() as OtaUpgradeManager
            val firmwareDownloader = component.firmwareDownloaderProvider.get() as FirmwareDownloader
            val otaUpgradeLogger = component.otaUpgradeLoggerProvider.get() as OtaUpgradeLogger
            val interactionLogger = component.interactionLoggerProvider.get() as InteractionLogger
            // Each handler built here gets a fresh scope on Dispatchers.Default. SupervisorJob
            // keeps one failed child coroutine from cancelling its siblings. Nothing in this file
            // cancels the scope, so its coroutines run until they finish or the handler cancels
            // them.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            // Arguments are positional. The scope goes ninth, between connectionLogger and
            // otaUpgradeManager, and the telemetry controller goes last, so any change to the
            // handler's constructor order has to be mirrored in this list.
            RideBleBridgeHandler(
                scanner, client, deviceStore, qrCodeScanner, permissionRequester, connectionTypeLauncher,
                calibrationLauncher, connectionLogger, scope, otaUpgradeManager, firmwareDownloader,
                otaUpgradeLogger, interactionLogger,
                component.telemetrySyncManagerProvider.get() as FlashTelemetryController
            )
        }
        6 -> {
            // Only the application context is used, so the BluetoothManager lookup does not hold
            // on to any activity.
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // On hardware without Bluetooth the adapter is null and requireNotNull throws
            // IllegalArgumentException. This id, and any branch that pulls it, then fails at
            // construction rather than later during a scan.
            val adapter = requireNotNull(context.getSystemService(BluetoothManager::class.java).adapter)
            BluetoothAdapterScanner(adapter)
        }
        7 -> {
            val transport = component.bleTransportProvider.get() as BleTransport
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val interactionLogger = component.interactionLoggerProvider.get() as InteractionLogger
            val connectionLogger = component.connectionLoggerProvider.get() as ConnectionLogger
            val deviceRawLogger = component.deviceRawLoggerProvider.get() as DeviceRawLogger
            val scanner = component.bleScannerProvider.get() as BleScanner
            // The BLE client gets its own scope on Dispatchers.IO, created per instance. It is not
            // the scope of id 5, id 17 or id 78, so cancelling one of those leaves the client's
            // coroutines running.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            // The scope is passed second here, not last as in some other branches. The six
            // providers above are read in the order written before the client is constructed.
            BleClientImpl(transport, scope, deviceStore, interactionLogger, connectionLogger, deviceRawLogger, scanner)
        }
        8 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val connectionLogger = component.connectionLoggerProvider.get() as ConnectionLogger
            BleTransport(context, connectionLogger)
        }
        9 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // getExternalFilesDir returns null when shared storage is not available. In that case
            // the log goes directly into filesDir with no logs subfolder, so the file's path
            // depends on the storage state at the moment this logger is built.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            FileConnectionLogger(File(logDir, "ble-connection.log"))
        }
        10 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // The preference file name ride_ble decides where the device store reads and writes.
            // Renaming it leaves values saved under the old name unread, and the store starts
            // empty.
            val sharedPreferences = context.getSharedPreferences("ride_ble", Context.MODE_PRIVATE)
            PreferencesDeviceStore(sharedPreferences)
        }
        11 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This logger uses the same external-then-internal folder choice as id 9, with its own
            // file name.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            FileInteractionLogger(File(logDir, "ble-interactions.log"))
        }
        12 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9. The raw device log lands in filesDir when
            // external storage is missing.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            DeviceRawLogger(File(logDir, "ride-device-raw.log"))
        }
        // Ids 13 to 16 each receive the application context and no other dependency.
        13 -> ActivityQrCodeScanner(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        14 -> ActivityPermissionRequester(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        15 -> ActivityConnectionTypeLauncher(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        16 -> ActivityCalibrationLauncher(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        17 -> {
            val transport = component.bleTransportProvider.get() as BleTransport
            val firmwareSource = component.firmwareSourceProvider.get() as FirmwareSource
            val otaUpgradeLogger = component.otaUpgradeLoggerProvider.get() as OtaUpgradeLogger
            // The OTA manager gets an IO scope of its own, separate from the BLE client's scope in
            // id 7, even though both read bleTransportProvider for their transport.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            OtaUpgradeManager(transport, firmwareSource, scope, otaUpgradeLogger)
        }
        18 -> FirmwareSource()
        19 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9, applied to the OTA upgrade log.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            FileOtaUpgradeLogger(File(logDir, "ota-upgrade.log"))
        }
        20 -> FirmwareDownloader(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        // This branch builds the main API client. OkHttp runs application interceptors in the
        // order they are added for requests and in reverse order for responses, so the six calls
        // below fix both directions.
        21 -> {
            val authHeaderInterceptor = component.authHeaderInterceptorProvider.get() as AuthHeaderInterceptor
            val tokenRefreshInterceptor = component.tokenRefreshInterceptorProvider.get() as TokenRefreshInterceptor
            val networkConnectivityInterceptor =
                component.networkConnectivityInterceptorProvider.get() as NetworkConnectivityInterceptor
            val acceptLanguageInterceptor = component.acceptLanguageInterceptorProvider.get() as AcceptLanguageInterceptor
            val emptyBodyResponseInterceptor =
                component.emptyBodyResponseInterceptorProvider.get() as EmptyBodyResponseInterceptor
            val httpInteractionLogger = component.httpInteractionLoggerProvider.get() as HttpInteractionLogger
            val builder = OkHttpClient.Builder()
            // Added first, so connectivity is handled before any language or auth header step and
            // before any log entry. If this interceptor ends a request without proceeding, none of
            // the later interceptors see it.
            builder.addInterceptor(networkConnectivityInterceptor)
            builder.addInterceptor(acceptLanguageInterceptor)
            // The auth header step comes before tokenRefreshInterceptor. The refresh step
            // therefore sees each request after the header step has run, and it sees each response
            // before the header step does.
            builder.addInterceptor(authHeaderInterceptor)
            builder.addInterceptor(tokenRefreshInterceptor)
            // A new InteractionLoggingInterceptor wraps the shared logger each time a client is
            // built. Sitting fifth, it logs each request as the four interceptors before it left
            // it.
            builder.addInterceptor(InteractionLoggingInterceptor(httpInteractionLogger))
            // The empty-body interceptor is added last, so it is the first to handle a response
            // coming back from the network, before the logging and token refresh steps see that
            // response.
            builder.addInterceptor(emptyBodyResponseInterceptor)
            val unit = TimeUnit.SECONDS
            // Connect and read each wait up to 15 seconds. Write and whole-call timeouts are not
            // set, so they keep OkHttp's defaults of 10 seconds and no limit.
            builder.connectTimeout(15L, unit)
            builder.readTimeout(15L, unit)
            builder.build()
        }
        22 -> {
            val tokenProvider = component.authTokenProviderProvider.get() as AuthTokenProvider
            AuthHeaderInterceptor(tokenProvider)
        }
        // The DataModule factory turns the token holder into the AuthTokenProvider type that ids
        // 22, 41, 44 and 64 request.
        23 -> DataModule_ProvideAuthTokenProviderFactory.provideAuthTokenProvider(
            component.authTokenHolderProvider.get() as AuthTokenHolder
        )
        // AuthTokenHolder has no dependencies. Ids 23, 27, 28, 85, 87 and 95 all read it through
        // authTokenHolderProvider, so they share one holder only if that provider hands out a
        // single instance.
        24 -> AuthTokenHolder()
        25 -> {
            val sessionBridge = component.authSessionBridgeProvider.get() as AuthSessionBridge
            val reauthTrigger = component.reauthTriggerProvider.get() as ReauthTrigger
            // The session bridge this interceptor needs asks for an OkHttp client through
            // authHttpClientProvider. That provider must not lead back to the client of id 21, or
            // building either client would recurse without end.
            TokenRefreshInterceptor(sessionBridge, reauthTrigger)
        }
        // The implementation from authSessionBridgeImplProvider is handed out under the
        // AuthSessionBridge interface type that id 25 requests.
        26 -> DataModule_ProvideAuthSessionBridgeFactory.provideAuthSessionBridge(
            component.authSessionBridgeImplProvider.get() as AuthSessionBridgeImpl
        )
        27 -> {
            val holder = component.authTokenHolderProvider.get() as AuthTokenHolder
            val store = component.authDataStoreProvider.get() as AuthDataStore
            val client = component.authHttpClientProvider.get() as OkHttpClient
            val json = component.jsonProvider.get() as Json
            val sessionExpiredHandler = component.sessionExpiredHandlerProvider.get() as SessionExpiredHandler
            // The base URL comes from the same BuildConfig call the Retrofit of id 46 uses, so the
            // bridge's own requests and the API calls start from one configured value.
            AuthSessionBridgeImpl(holder, store, client, BuildConfig.apiBaseUrl(), json, sessionExpiredHandler)
        }
        28 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val holder = component.authTokenHolderProvider.get() as AuthTokenHolder
            AuthDataStore(context, holder)
        }
        // This is a second client with the same connectivity, language and logging steps and the
        // same 15-second timeouts as id 21. It has no auth header, token refresh or empty-body
        // interceptor, so no such header step runs on it.
        29 -> {
            val networkConnectivityInterceptor =
                component.networkConnectivityInterceptorProvider.get() as NetworkConnectivityInterceptor
            val acceptLanguageInterceptor = component.acceptLanguageInterceptorProvider.get() as AcceptLanguageInterceptor
            val httpInteractionLogger = component.httpInteractionLoggerProvider.get() as HttpInteractionLogger
            val builder = OkHttpClient.Builder()
            builder.addInterceptor(networkConnectivityInterceptor)
            builder.addInterceptor(acceptLanguageInterceptor)
            // Its logging interceptor is a separate InteractionLoggingInterceptor around the
            // logger from httpInteractionLoggerProvider, which id 21 also reads.
            builder.addInterceptor(InteractionLoggingInterceptor(httpInteractionLogger))
            val unit = TimeUnit.SECONDS
            builder.connectTimeout(15L, unit)
            builder.readTimeout(15L, unit)
            builder.build()
        }
        30 -> {
            val checker = component.networkConnectivityCheckerProvider.get() as NetworkConnectivityChecker
            NetworkConnectivityInterceptor(checker)
        }
        31 -> NetworkConnectivityChecker(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        32 -> AcceptLanguageInterceptor(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        33 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9, here for the HTTP interaction logger.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            HttpInteractionLogger(File(logDir, "ble-interactions.log"))
        }
        // Every setting of this Json is made by that one builder call. Id 46's converter and the
        // repositories and syncers that read jsonProvider all parse with it, so changing it
        // changes parsing in every one of them.
        34 -> Json { JsonBuilderAction(0).invoke(this) }
        35 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // A new Q_2 is constructed here, and again in ids 37 and 85, so those three branches
            // never share one Q_2 instance.
            val dispatcher = Q_2()
            // The Handler is bound to the main looper, so anything posted through it runs on the
            // main thread whichever thread makes the call.
            val handler = Handler(Looper.getMainLooper())
            MainThreadSessionExpiredHandler(handler, dispatcher, context)
        }
        36 -> {
            val coordinator = component.loginCoordinatorProvider.get() as LoginCoordinator
            // The trigger is built from loginCoordinatorProvider, the LoginCoordinator type that
            // id 37 constructs.
            ReauthTrigger(coordinator)
        }
        37 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val store = component.authDataStoreProvider.get() as AuthDataStore
            val dispatcher = Q_2()
            LoginCoordinator(context, store, dispatcher)
        }
        38 -> EmptyBodyResponseInterceptor()
        41 -> {
            // RideSessionController pulls 26 dependencies. Several of them, such as RideNotifier,
            // BleReconnectController and RideFinishSyncer, pull BleClient or TelemetryDao again
            // through their own branches, so one get() here can fan out into many others.
            val dao = component.telemetryDaoProvider.get() as TelemetryDao
            val telemetryRepository = component.telemetryRepositoryProvider.get() as TelemetryRepository
            val outboxRepository = component.rideFinishOutboxRepositoryProvider.get() as RideFinishOutboxRepository
            val rideFinishApi = component.rideFinishApiProvider.get() as RideFinishApi
            val calibrationApi = component.calibrationApiProvider.get() as CalibrationApi
            // Id 5 also reads bleClientProvider. The session controller and the BLE bridge handler
            // hold the same client only if that provider is single-instance.
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val notifier = component.rideNotifierProvider.get() as RideNotifier
            val reconnectController = component.bleReconnectControllerProvider.get() as BleReconnectController
            val soundPlayer = component.rideSoundPlayerProvider.get() as RideSoundPlayer
            val vibrationPlayer = component.rideVibrationPlayerProvider.get() as RideVibrationPlayer
            // This is the calibration type that id 57 constructs from the BLE client, device
            // store, repository, API, recovery store and reader.
            val calibrationController = component.calibrationControllerProvider.get() as CalibrationController
            val syncScheduler = component.rideFinishSyncSchedulerProvider.get() as RideFinishSyncScheduler
            val finishSyncer = component.rideFinishSyncerProvider.get() as RideFinishSyncer
            val networkMonitor = component.rideNetworkMonitorProvider.get() as RideNetworkMonitor
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            val flowLogger = component.rideFlowLoggerProvider.get() as RideFlowLogger
            val gpsLogger = component.rideGpsLoggerProvider.get() as RideGpsLogger
            val sensorReader = component.rideSensorReaderProvider.get() as RideSensorReader
            val contextHolder = component.rideContextHolderProvider.get() as RideContextHolder
            val scanner = component.bleScannerProvider.get() as BleScanner
            // chartHistory is fetched here, near the end, but it is passed seventeenth, right
            // after timeProvider.
            val chartHistory = component.chartHistoryProvider.get() as ChartHistory
            val locationTracker = component.locationTrackerProvider.get() as FilteredLocationTracker
            val dashboardLogger = component.rideDashboardLoggerProvider.get() as RideDashboardLogger
            val stateHolder = component.rideStateHolderProvider.get() as RideStateHolder
            val tokenProvider = component.authTokenProviderProvider.get() as AuthTokenProvider
            // There are twenty-six positional arguments, and their order follows the constructor,
            // not the fetch order above. Reordering the fetches is harmless, but reordering this
            // list is not.
            RideSessionController(
                dao, telemetryRepository, outboxRepository, rideFinishApi, calibrationApi, client, deviceStore,
                notifier, reconnectController, soundPlayer, vibrationPlayer, calibrationController,
                syncScheduler, finishSyncer, networkMonitor, timeProvider, chartHistory, flowLogger, gpsLogger,
                sensorReader, contextHolder, scanner, locationTracker, dashboardLogger, stateHolder,
                tokenProvider
            )
        }
        // Ids 42, 59, 97 and 102 all read databaseProvider. Whichever of them runs first triggers
        // the database construction of id 43, and all of them share that database only if the
        // provider caches it.
        42 -> DataModule_ProvideTelemetryDaoFactory.provideTelemetryDao(
            component.databaseProvider.get() as NovutoDatabase
        )
        // The database is made through the DataModule factory from the application context alone.
        43 -> DataModule_ProvideDatabaseFactory.provideDatabase(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        // The telemetry repository combines the DAO, the API, the shared Json, the time source and
        // the token provider. Id 41 and id 64 both request it.
        44 -> DataModule_ProvideTelemetryRepositoryFactory.provideTelemetryRepository(
            component.telemetryDaoProvider.get() as TelemetryDao,
            component.telemetryApiProvider.get() as TelemetryApi,
            component.jsonProvider.get() as Json,
            component.timeProviderProvider.get() as TimeProvider,
            component.authTokenProviderProvider.get() as AuthTokenProvider
        )
        45 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            // retrofit.create returns a proxy implementing the interface. Ids 45, 49, 50, 88, 96
            // and 100 each create one from retrofitProvider, so their base URL, client and
            // converter all come from id 46's builder.
            retrofit.create(TelemetryApi::class.java)
        }
        46 -> {
            val client = component.httpClientProvider.get() as OkHttpClient
            val json = component.jsonProvider.get() as Json
            // The only configured converter uses the shared Json from jsonProvider, the same
            // instance the repositories in ids 44, 48, 87, 95 and 99 are given. Retrofit appends
            // its built-in converters and call adapters after it.
            Retrofit.Builder()
                .client(client)
                .baseUrl(BuildConfig.apiBaseUrl())
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
        }
        47 -> SystemTimeProvider()
        48 -> DataModule_ProvideRideFinishOutboxRepositoryFactory.provideRideFinishOutboxRepository(
            component.telemetryDaoProvider.get() as TelemetryDao,
            component.jsonProvider.get() as Json
        )
        49 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            retrofit.create(RideFinishApi::class.java)
        }
        50 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            retrofit.create(CalibrationApi::class.java)
        }
        51 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val timeSource = component.rideTimeSourceProvider.get() as RideTimeSource
            // Ids 51, 55, 56, 94 and 103 each pair the application context with the object from
            // rideTimeSourceProvider.
            RideNotifier(context, timeSource)
        }
        52 -> {
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            // RideTimeSource wraps the TimeProvider type, which ids 44, 64, 67, 71, 73 and 75 also
            // read.
            RideTimeSource(timeProvider)
        }
        54 -> {
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val notifier = component.rideNotifierProvider.get() as RideNotifier
            // Id 41 also requests this controller, so building the session controller builds it as
            // well, along with the client, store and notifier it reads.
            BleReconnectController(client, deviceStore, notifier)
        }
        55 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val timeSource = component.rideTimeSourceProvider.get() as RideTimeSource
            RideSoundPlayer(context, timeSource)
        }
        56 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val timeSource = component.rideTimeSourceProvider.get() as RideTimeSource
            RideVibrationPlayer(context, timeSource)
        }
        57 -> {
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val repository = component.postureCalibrationRepositoryProvider.get() as PostureCalibrationRepository
            val calibrationApi = component.calibrationApiProvider.get() as CalibrationApi
            val store = component.calibrationRecoveryStoreProvider.get() as CalibrationRecoveryStore
            val reader = component.deviceCalibrationReaderProvider.get() as DeviceCalibrationReader
            // CalibrationController takes the concrete classes. bleClientProvider must yield a
            // BleClientImpl and deviceStoreProvider a PreferencesDeviceStore, or these casts throw
            // ClassCastException before construction.
            CalibrationController(client as BleClientImpl, deviceStore as PreferencesDeviceStore, repository, calibrationApi, store, reader)
        }
        58 -> DataModule_ProvidePostureCalibrationRepositoryFactory.providePostureCalibrationRepository(
            component.postureCalibrationDaoProvider.get() as PostureCalibrationDao
        )
        59 -> DataModule_ProvidePostureCalibrationDaoFactory.providePostureCalibrationDao(
            component.databaseProvider.get() as NovutoDatabase
        )
        60 -> CalibrationRecoveryStore(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        61 -> {
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            DeviceCalibrationReader(client, deviceStore)
        }
        62 -> {
            val workManager = component.workManagerProvider.get() as WorkManager
            RideFinishSyncScheduler(workManager)
        }
        63 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // WorkManager.getInstance returns the process-wide instance. It throws
            // IllegalStateException if WorkManager has not been initialized for the app.
            WorkManager.getInstance(context)
        }
        64 -> {
            val outboxRepository = component.rideFinishOutboxRepositoryProvider.get() as RideFinishOutboxRepository
            val telemetryRepository = component.telemetryRepositoryProvider.get() as TelemetryRepository
            val dao = component.telemetryDaoProvider.get() as TelemetryDao
            val rideFinishApi = component.rideFinishApiProvider.get() as RideFinishApi
            val json = component.jsonProvider.get() as Json
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            val flowLogger = component.rideFlowLoggerProvider.get() as RideFlowLogger
            val networkMonitor = component.rideNetworkMonitorProvider.get() as RideNetworkMonitor
            val tokenProvider = component.authTokenProviderProvider.get() as AuthTokenProvider
            // Id 41 takes this syncer and also reads the outbox repository, API and DAO providers
            // on its own. The controller and syncer work on one outbox only if those providers are
            // single-instance.
            RideFinishSyncer(
                outboxRepository, telemetryRepository, dao, rideFinishApi, json, timeProvider, flowLogger,
                networkMonitor, tokenProvider
            )
        }
        65 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9, used for the ride flow log.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            RideFlowLogger(File(logDir, "ride-flow.log"))
        }
        66 -> {
            val checker = component.networkConnectivityCheckerProvider.get() as NetworkConnectivityChecker
            RideNetworkMonitor(checker)
        }
        67 -> {
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            ChartHistory(timeProvider)
        }
        68 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9, used for the GPS sample log.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            RideGpsLogger(File(logDir, "ride-gps.log"))
        }
        // Ids 69 and 70 both construct the SessionAction class, imported under two aliases. Each
        // id builds its own object from the context.
        69 -> RideSensorReader(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        70 -> RideContextHolder(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        71 -> {
            // The tracker takes its own TimeProvider first, ahead of the three shared objects read
            // below.
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            // The adapter, dashboard logger and state holder come from providers shared with id 41.
            // The tracker and the session controller see the same objects only if those providers
            // are single-instance.
            val adapter = component.locationAdapterProvider.get() as FilteredLocationAdapter
            val dashboardLogger = component.rideDashboardLoggerProvider.get() as RideDashboardLogger
            val stateHolder = component.rideStateHolderProvider.get() as RideStateHolder
            FilteredLocationTracker(timeProvider, adapter, dashboardLogger, stateHolder)
        }
        72 -> FilteredLocationAdapter()
        73 -> {
            val logWriter = component.rideLogWriterProvider.get() as RideLogWriter
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            RideDashboardLogger(logWriter, timeProvider)
        }
        74 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            // This is the same folder fallback as id 9, used for the dashboard log written through
            // RideDashboardLogger.
            val logDir = context.getExternalFilesDir("logs") ?: context.filesDir
            RideLogWriter(File(logDir, "ride-dashboard.log"))
        }
        75 -> {
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            RideStateHolder(timeProvider)
        }
        76 -> {
            val sessionMonitor = component.rideSessionMonitorProvider.get() as RideSessionMonitor
            // LiveRideSource wraps the RideSessionMonitor type of id 77, which holds the session
            // controller of id 41. The first get() here can therefore build the whole ride stack.
            LiveRideSource(sessionMonitor)
        }
        77 -> {
            val sessionController = component.rideSessionControllerProvider.get() as RideSessionController
            val scope = component.rideScopeProvider.get() as CoroutineScope
            // The monitor's scope comes from rideScopeProvider rather than being created inline as
            // in ids 5, 7 and 17, so other readers of that provider can share it.
            RideSessionMonitor(sessionController, scope)
        }
        // This is a standalone IO scope with a SupervisorJob, so one failed child does not cancel
        // the rest. Nothing in this file cancels it.
        78 -> CoroutineScope(SupervisorJob() + Dispatchers.IO)
        79 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val stateStore = component.liveStateStoreProvider.get() as LiveStateStore
            LiveNotificationPresenter(context, stateStore)
        }
        80 -> LiveStateStore()
        // Id 81 constructs nothing: it returns whatever rideFinishSyncSchedulerProvider hands out,
        // so the same scheduler is reachable under a second binding.
        81 -> component.rideFinishSyncSchedulerProvider.get() as RideFinishSyncScheduler
        82 -> {
            val store = component.authDataStoreProvider.get() as AuthDataStore
            // A new AuthSessionGate is made inline for each binder rather than fetched from the
            // component, so no other branch here holds this gate.
            val gate = AuthSessionGate()
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val connectionLogger = component.connectionLoggerProvider.get() as ConnectionLogger
            DeviceSessionBinder(store, gate, client, deviceStore, connectionLogger)
        }
        83 -> {
            val binder = component.deviceSessionBinderProvider.get() as DeviceSessionBinder
            DeviceSessionObserver(binder)
        }
        84 -> LoginLauncher(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        85 -> {
            val dispatcher = Q_2()
            val holder = component.authTokenHolderProvider.get() as AuthTokenHolder
            val coordinator = component.loginCoordinatorProvider.get() as LoginCoordinator
            // The navigator gets its own Q_2 along with the shared token holder and the
            // LoginCoordinator type from loginCoordinatorProvider.
            LoginSessionNavigator(dispatcher, holder, coordinator)
        }
        86 -> {
            // The component caches this form, so what the register screen took in is what the code
            // screen after it sends. All three fields are set before the form is returned.
            val formState = LoginFormState()
            formState.email = ""
            formState.password = ""
            formState.code = ""
            // The form is returned with the three fields assigned above, and nothing else in this
            // branch touches it.
            formState
        }
        87 -> {
            val authApi = component.authApiProvider.get() as AuthApi
            val store = component.authDataStoreProvider.get() as AuthDataStore
            val holder = component.authTokenHolderProvider.get() as AuthTokenHolder
            val json = component.jsonProvider.get() as Json
            // AuthRepository and the AccountRepository of id 95 take the same four kinds of
            // dependency in the same order: API, data store, token holder, then Json.
            AuthRepository(authApi, store, holder, json)
        }
        88 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            retrofit.create(AuthApi::class.java)
        }
        89 -> {
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val dao = component.telemetryDaoProvider.get() as TelemetryDao
            val repository = component.flashTelemetryRepositoryProvider.get() as FlashTelemetryRepository
            val uploader = component.flashTelemetryUploaderProvider.get() as FlashTelemetryUploader
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            // This controller type is what id 5 passes as its last argument through
            // telemetrySyncManagerProvider. Building the BLE bridge handler therefore also builds
            // the controller, its uploader and its repository.
            FlashTelemetryController(client, deviceStore, dao, repository, uploader, timeProvider)
        }
        90 -> DataModule_ProvideFlashTelemetryRepositoryFactory.provideFlashTelemetryRepository(
            component.telemetryDaoProvider.get() as TelemetryDao
        )
        91 -> {
            val repository = component.flashTelemetryRepositoryProvider.get() as FlashTelemetryRepository
            val telemetryApi = component.telemetryApiProvider.get() as TelemetryApi
            val json = component.jsonProvider.get() as Json
            val timeProvider = component.timeProviderProvider.get() as TimeProvider
            // The uploader reads the same flash telemetry repository provider as the controller
            // above, plus the TelemetryApi proxy from retrofitProvider.
            FlashTelemetryUploader(repository, telemetryApi, json, timeProvider)
        }
        92 -> {
            val client = component.bleClientProvider.get() as BleClient
            val deviceStore = component.deviceStoreProvider.get() as DeviceStore
            val rideFinishApi = component.rideFinishApiProvider.get() as RideFinishApi
            val dao = component.telemetryDaoProvider.get() as TelemetryDao
            // The pending ride sync reads the BLE client, store, finish API and DAO, the same four
            // providers id 41 also reads.
            PendingRideSync(client, deviceStore, rideFinishApi, dao)
        }
        93 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val checker = component.networkConnectivityCheckerProvider.get() as NetworkConnectivityChecker
            PlaceSearchService(context, checker)
        }
        94 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val timeSource = component.rideTimeSourceProvider.get() as RideTimeSource
            RideNavigator(context, timeSource)
        }
        95 -> {
            val accountApi = component.accountApiProvider.get() as AccountApi
            val store = component.authDataStoreProvider.get() as AuthDataStore
            val holder = component.authTokenHolderProvider.get() as AuthTokenHolder
            val json = component.jsonProvider.get() as Json
            AccountRepository(accountApi, store, holder, json)
        }
        96 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            retrofit.create(AccountApi::class.java)
        }
        97 -> {
            val database = component.databaseProvider.get() as NovutoDatabase
            // RideRepository takes the whole database, while ids 42, 59 and 102 take single DAOs
            // from it.
            RideRepository(database)
        }
        98 -> StorageBridgeHandler(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        99 -> {
            val profileApi = component.profileApiProvider.get() as ProfileApi
            val json = component.jsonProvider.get() as Json
            // Unlike ids 87 and 95, ProfileRepository gets no data store or token holder, only its
            // API proxy and the shared Json.
            ProfileRepository(profileApi, json)
        }
        100 -> {
            val retrofit = component.retrofitProvider.get() as Retrofit
            retrofit.create(ProfileApi::class.java)
        }
        101 -> DataModule_ProvideRiderProfileRepositoryFactory.provideRiderProfileRepository(
            component.riderProfileDaoProvider.get() as RiderProfileDao
        )
        102 -> DataModule_ProvideRiderProfileDaoFactory.provideRiderProfileDao(
            component.databaseProvider.get() as NovutoDatabase
        )
        103 -> {
            val context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
            val timeSource = component.rideTimeSourceProvider.get() as RideTimeSource
            CalibrationPrompter(context, timeSource)
        }
        104 -> AppInfoBridgeHandler(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        105 -> {
            val coordinator = component.liveRideCoordinatorProvider.get() as LiveRideCoordinator
            // The bridge handler reaches the live ride stack only through the coordinator of id
            // 106.
            LiveRideBridgeHandler(coordinator)
        }
        106 -> {
            val rideSource = component.liveRideSourceProvider.get() as LiveRideSource
            val notificationPresenter = component.liveNotificationPresenterProvider.get() as LiveNotificationPresenter
            val stateStore = component.liveStateStoreProvider.get() as LiveStateStore
            // The presenter is passed before the source, the reverse of the fetch order above. The
            // presenter of id 79 reads the same liveStateStoreProvider as this coordinator, so
            // they share the store only if that provider caches it.
            LiveRideCoordinator(notificationPresenter, rideSource, stateStore)
        }
        107 -> SystemSettingsBridgeHandler(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        108 -> PlatformIntentLauncher(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        109 -> PlatformFileExporter(
            ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule)
        )
        else -> throw AssertionError(id)
        }
        // T is erased at runtime, so this cast checks nothing. If a caller's expected type does
        // not match its id, the ClassCastException appears where the caller uses the value, not
        // inside get().
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
