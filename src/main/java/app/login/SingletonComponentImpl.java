/*
 * Application-wide component. Its constructor wraps a SwitchingProvider for each binding id in a
 * DoubleCheck and stores it in a final field, so each binding is built at most once, on its first
 * get, and then shared. Other components reach bindings by reading these fields directly, as
 * ServiceComponentImpl does with bleClientProvider, and rideFinishSyncer() exposes one binding
 * through a typed method. Retained and service builders are created fresh on each call and always
 * receive this component. The constructor calls no get, so no binding is built while it runs.
 */
package app.login;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import java.util.Collections;
import java.util.Set;

import app.ride2.RideFinishSyncer;
import builders.RetainedComponentBuilder;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Root component: owns one provider per binding id from 0 to 109 (but 39, 40 and 53, bindings of
 * an earlier version of the app) and hands itself to every
 * provider and builder it creates.
 */
public final class SingletonComponentImpl extends ApplicationComponentHolder {
    /**
     * Stored as passed, with no null check; the constructor reads it nowhere else.
     */
    public final ApplicationContextModule applicationContextModule;
    /**
     * Same object as this; the two builder methods at the end pass this field, so every builder
     * they return is bound to this instance.
     */
    public final SingletonComponentImpl singletonComponentImpl = this;
    // Each provider field is named for what the SwitchingProvider id it is created for builds.
    public final Provider bridge1Provider;
    /**
     * Every field is a raw Provider whose get returns Object, so each reader casts the result, as
     * ServiceComponentImpl does to BleClient and rideFinishSyncer does to RideFinishSyncer. A
     * field wired to the wrong id fails only at that cast, at runtime.
     */
    public final Provider bridge2Provider;
    public final Provider bridge3Provider;
    public final Provider bridge4Provider;
    public final Provider bridge5Provider;
    public final Provider bleScannerProvider;
    public final Provider connectionLoggerProvider;
    public final Provider bleTransportProvider;
    public final Provider deviceStoreProvider;
    public final Provider interactionLoggerProvider;
    public final Provider deviceRawLoggerProvider;
    /**
     * Read directly by ServiceComponentImpl, which injects this provider's instance into
     * RideBleForegroundService.
     */
    public final Provider bleClientProvider;
    public final Provider qrCodeScannerProvider;
    public final Provider permissionRequesterProvider;
    public final Provider connectionTypeLauncherProvider;
    public final Provider calibrationLauncherProvider;
    public final Provider firmwareSourceProvider;
    public final Provider otaUpgradeLoggerProvider;
    public final Provider otaUpgradeManagerProvider;
    public final Provider firmwareDownloaderProvider;
    public final Provider rideBleBridgeHandlerProvider;
    public final Provider authTokenHolderProvider;
    public final Provider authTokenProviderProvider;
    public final Provider authHeaderInterceptorProvider;
    public final Provider authDataStoreProvider;
    public final Provider networkConnectivityCheckerProvider;
    public final Provider networkConnectivityInterceptorProvider;
    public final Provider acceptLanguageInterceptorProvider;
    public final Provider httpInteractionLoggerProvider;
    public final Provider authHttpClientProvider;
    public final Provider jsonProvider;
    public final Provider sessionExpiredHandlerProvider;
    public final Provider authSessionBridgeImplProvider;
    public final Provider authSessionBridgeProvider;
    public final Provider loginCoordinatorProvider;
    public final Provider reauthTriggerProvider;
    public final Provider tokenRefreshInterceptorProvider;
    public final Provider emptyBodyResponseInterceptorProvider;
    public final Provider httpClientProvider;
    public final Provider databaseProvider;
    public final Provider telemetryDaoProvider;
    public final Provider retrofitProvider;
    public final Provider telemetryApiProvider;
    public final Provider timeProviderProvider;
    public final Provider telemetryRepositoryProvider;
    public final Provider rideFinishOutboxRepositoryProvider;
    public final Provider rideFinishApiProvider;
    public final Provider calibrationApiProvider;
    public final Provider rideTimeSourceProvider;
    public final Provider rideNotifierProvider;
    public final Provider bleReconnectControllerProvider;
    public final Provider rideSoundPlayerProvider;
    public final Provider rideVibrationPlayerProvider;
    public final Provider postureCalibrationDaoProvider;
    public final Provider postureCalibrationRepositoryProvider;
    public final Provider calibrationRecoveryStoreProvider;
    public final Provider deviceCalibrationReaderProvider;
    public final Provider calibrationControllerProvider;
    public final Provider workManagerProvider;
    public final Provider rideFinishSyncSchedulerProvider;
    public final Provider rideFlowLoggerProvider;
    public final Provider rideNetworkMonitorProvider;
    /**
     * Backs rideFinishSyncer(), the only binding exposed here through its own typed method.
     */
    public final Provider rideFinishSyncerProvider;
    public final Provider chartHistoryProvider;
    public final Provider rideGpsLoggerProvider;
    public final Provider rideSensorReaderProvider;
    public final Provider rideContextHolderProvider;
    public final Provider locationAdapterProvider;
    public final Provider rideLogWriterProvider;
    public final Provider rideDashboardLoggerProvider;
    public final Provider rideStateHolderProvider;
    public final Provider locationTrackerProvider;
    public final Provider rideSessionControllerProvider;
    public final Provider rideScopeProvider;
    public final Provider rideSessionMonitorProvider;
    public final Provider liveRideSourceProvider;
    public final Provider liveStateStoreProvider;
    public final Provider liveNotificationPresenterProvider;
    public final Provider rideFinishSyncSchedulerBindingProvider;
    public final Provider deviceSessionBinderProvider;
    public final Provider deviceSessionObserverProvider;
    public final Provider wechatLoginManagerProvider;
    public final Provider authSessionNavigatorProvider;
    public final Provider emailFormProvider;
    public final Provider authApiProvider;
    public final Provider authRepositoryProvider;
    public final Provider flashTelemetryRepositoryProvider;
    public final Provider flashTelemetryUploaderProvider;
    public final Provider telemetrySyncManagerProvider;
    public final Provider pendingOrdersSyncProvider;
    public final Provider downloadManagerProvider;
    public final Provider rideNavigatorProvider;
    public final Provider accountApiProvider;
    public final Provider accountRepositoryProvider;
    public final Provider rideRepositoryProvider;
    public final Provider storageBridgeHandlerProvider;
    public final Provider profileApiProvider;
    public final Provider profileRepositoryProvider;
    public final Provider riderProfileDaoProvider;
    public final Provider riderProfileRepositoryProvider;
    public final Provider rideMotionTrackerProvider;
    public final Provider appInfoBridgeHandlerProvider;
    public final Provider liveRideCoordinatorProvider;
    public final Provider liveRideBridgeHandlerProvider;
    public final Provider systemSettingsBridgeHandlerProvider;
    public final Provider platformIntentLauncherProvider;
    /**
     * Last field; the 107 fields match the 107 ids one to one.
     */
    public final Provider platformFileExporterProvider;

    /**
     * This component adds no value to this flag set.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
        // Collections.emptySet is a shared immutable set, so any attempt to add to it throws
        // UnsupportedOperationException.
        return Collections.emptySet();
    }

    /**
     * Each of the 107 ids in 0 to 109 is used exactly once. Two DoubleCheck wrappers around the
     * same id would cache two separate instances, so a duplicated id silently breaks sharing.
     */
    public SingletonComponentImpl(ApplicationContextModule applicationContextModule) {
        // Each SwitchingProvider below receives this before the constructor has assigned the later
        // fields, and a final field not yet assigned still reads as null. None of these wrappers
        // may therefore be used until construction ends.
        this.applicationContextModule = applicationContextModule;
        // Every binding is a singleton of this component: one BLE client, device store, token
        // holder ... for the whole app, whichever reader asks first.
        bridge1Provider = DoubleCheck.provider(new SwitchingProvider<>(this, 0));
        // Name numbers run one ahead of ids: bridge1Provider holds id 0, this one holds 1, and
        // bridge5Provider holds 4.
        bridge2Provider = DoubleCheck.provider(new SwitchingProvider<>(this, 1));
        bridge3Provider = DoubleCheck.provider(new SwitchingProvider<>(this, 2));
        bridge4Provider = DoubleCheck.provider(new SwitchingProvider<>(this, 3));
        bridge5Provider = DoubleCheck.provider(new SwitchingProvider<>(this, 4));
        // From here the assignments leave numeric order; for example, 6, 9, 8, 10, 11 and 12 come
        // before 7. DoubleCheck.provider calls no get, so this order does not decide when a
        // binding is built. What matters is that each field gets the right id.
        bleScannerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 6));
        connectionLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 9));
        bleTransportProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 8));
        deviceStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 10));
        interactionLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 11));
        deviceRawLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 12));
        // Id 7, read by ServiceComponentImpl, is wrapped after 6 and after 8 to 12.
        bleClientProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 7));
        qrCodeScannerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 13));
        permissionRequesterProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 14));
        connectionTypeLauncherProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 15));
        calibrationLauncherProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 16));
        firmwareSourceProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 18));
        otaUpgradeLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 19));
        // 17 follows 18 and 19, and 5 follows every id from 6 to 20.
        otaUpgradeManagerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 17));
        firmwareDownloaderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 20));
        rideBleBridgeHandlerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 5));
        authTokenHolderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 24));
        authTokenProviderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 23));
        // 24, 23 and 22 run downward, and 28, 31, 30, 32 and 33 all come before 29.
        authHeaderInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 22));
        authDataStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 28));
        // Raw new SwitchingProvider(...) starts here. After erasure it makes the same object as
        // the diamond form; the two differ only in compile-time checking, where the raw form gives
        // unchecked warnings.
        networkConnectivityCheckerProvider = DoubleCheck.provider(new SwitchingProvider(this, 31));
        networkConnectivityInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 30));
        acceptLanguageInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 32));
        httpInteractionLoggerProvider = DoubleCheck.provider(new SwitchingProvider(this, 33));
        authHttpClientProvider = DoubleCheck.provider(new SwitchingProvider(this, 29));
        jsonProvider = DoubleCheck.provider(new SwitchingProvider(this, 34));
        sessionExpiredHandlerProvider = DoubleCheck.provider(new SwitchingProvider(this, 35));
        authSessionBridgeImplProvider = DoubleCheck.provider(new SwitchingProvider(this, 27));
        authSessionBridgeProvider = DoubleCheck.provider(new SwitchingProvider(this, 26));
        loginCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider(this, 37));
        reauthTriggerProvider = DoubleCheck.provider(new SwitchingProvider(this, 36));
        tokenRefreshInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 25));
        emptyBodyResponseInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 38));
        // 21 is wrapped only after every id from 22 to 38.
        httpClientProvider = DoubleCheck.provider(new SwitchingProvider(this, 21));
        // 42 follows 43, 45 follows 46, and 44 follows 45, 46 and 47.
        databaseProvider = DoubleCheck.provider(new SwitchingProvider(this, 43));
        telemetryDaoProvider = DoubleCheck.provider(new SwitchingProvider(this, 42));
        retrofitProvider = DoubleCheck.provider(new SwitchingProvider(this, 46));
        telemetryApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 45));
        timeProviderProvider = DoubleCheck.provider(new SwitchingProvider(this, 47));
        telemetryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 44));
        rideFinishOutboxRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 48));
        rideFinishApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 49));
        calibrationApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 50));
        rideTimeSourceProvider = DoubleCheck.provider(new SwitchingProvider(this, 52));
        // The diamond form returns here; id 70 and the lines from 41 through 98 are raw again,
        // with the same runtime effect.
        rideNotifierProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 51));
        bleReconnectControllerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 54));
        rideSoundPlayerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 55));
        rideVibrationPlayerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 56));
        postureCalibrationDaoProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 59));
        postureCalibrationRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 58));
        calibrationRecoveryStoreProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 60));
        deviceCalibrationReaderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 61));
        // 57 comes after 58 to 61, 62 after 63, and 64 after 65 and 66.
        calibrationControllerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 57));
        workManagerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 63));
        rideFinishSyncSchedulerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 62));
        rideFlowLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 65));
        rideNetworkMonitorProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 66));
        rideFinishSyncerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 64));
        chartHistoryProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 67));
        rideGpsLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 68));
        rideSensorReaderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 69));
        // Through 67 and 70 to 75 the session controller and the view
        // models share one chart history, location tracker and ride state.
        rideContextHolderProvider = DoubleCheck.provider(new SwitchingProvider(this, 70));
        locationAdapterProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 72));
        rideLogWriterProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 74));
        rideDashboardLoggerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 73));
        rideStateHolderProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 75));
        // 71 is the last of 70 to 75 to be wrapped.
        locationTrackerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 71));
        // 41 is cached here, after 75, rather than alongside 42.
        rideSessionControllerProvider = DoubleCheck.provider(new SwitchingProvider(this, 41));
        // 78, 77 and 76 run downward, and 79 follows 80.
        rideScopeProvider = DoubleCheck.provider(new SwitchingProvider(this, 78));
        rideSessionMonitorProvider = DoubleCheck.provider(new SwitchingProvider(this, 77));
        liveRideSourceProvider = DoubleCheck.provider(new SwitchingProvider(this, 76));
        liveStateStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 80));
        liveNotificationPresenterProvider = DoubleCheck.provider(new SwitchingProvider(this, 79));
        rideFinishSyncSchedulerBindingProvider = DoubleCheck.provider(new SwitchingProvider(this, 81));
        deviceSessionBinderProvider = DoubleCheck.provider(new SwitchingProvider(this, 82));
        deviceSessionObserverProvider = DoubleCheck.provider(new SwitchingProvider(this, 83));
        wechatLoginManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 84));
        authSessionNavigatorProvider = DoubleCheck.provider(new SwitchingProvider(this, 85));
        emailFormProvider = DoubleCheck.provider(new SwitchingProvider(this, 86));
        authApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 88));
        // 87 follows 88, 89 follows 90 and 91, and 95 follows 96.
        authRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 87));
        flashTelemetryRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 90));
        flashTelemetryUploaderProvider = DoubleCheck.provider(new SwitchingProvider(this, 91));
        telemetrySyncManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 89));
        pendingOrdersSyncProvider = DoubleCheck.provider(new SwitchingProvider(this, 92));
        downloadManagerProvider = DoubleCheck.provider(new SwitchingProvider(this, 93));
        rideNavigatorProvider = DoubleCheck.provider(new SwitchingProvider(this, 94));
        accountApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 96));
        accountRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 95));
        rideRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 97));
        storageBridgeHandlerProvider = DoubleCheck.provider(new SwitchingProvider(this, 98));
        // 99 to 109 close the list.
        profileApiProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 100));
        // 99 comes after 100, 101 after 102, and 105 after 106: each pair puts the higher id
        // first.
        profileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 99));
        riderProfileDaoProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 102));
        riderProfileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 101));
        rideMotionTrackerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 103));
        appInfoBridgeHandlerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 104));
        liveRideCoordinatorProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 106));
        liveRideBridgeHandlerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 105));
        systemSettingsBridgeHandlerProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 107));
        platformIntentLauncherProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 108));
        // After this line all 107 final fields are assigned. The compiler rejects the class if any
        // field is left unassigned or assigned twice, but it cannot catch two fields given the
        // same id.
        platformFileExporterProvider = DoubleCheck.provider(new SwitchingProvider<>(this, 109));
    }

    @Override
    public RideFinishSyncer rideFinishSyncer() {
        // The first call makes the DoubleCheck around id 64 build and cache the syncer, and each
        // later call, from any thread, returns that same object. A type mismatch shows up only as
        // a ClassCastException here.
        return (RideFinishSyncer) rideFinishSyncerProvider.get();
    }

    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // A new builder per call, each given this component rather than a copy.
        return new RetainedComponentBuilder(singletonComponentImpl);
    }

    @Override
    public final ServiceComponentBuilder serviceComponentBuilder() {
        // The self field is this object, so the builder always gets this component.
        SingletonComponentImpl singletonComponent = this.singletonComponentImpl;
        // A fresh builder per call; its singletonComponent field is set before it is returned,
        // so no caller gets it unset.
        ServiceComponentBuilderImpl builder = new ServiceComponentBuilderImpl();
        builder.singletonComponent = singletonComponent;
        return builder;
    }
}
