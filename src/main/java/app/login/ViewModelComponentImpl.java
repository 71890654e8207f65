/*
 * HiltViewModelFactory asks this component for a map from view model class to provider, and each
 * provider builds a new view model only when invoked. Shared dependencies are fetched from the
 * singleton component's providers and cast at that moment. Search, history, preference, overlay,
 * route and stats helpers are constructed fresh for each view model. Only RideDetailViewModel
 * receives the SavedStateHandle this component was created with.
 */
package app.login;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.ble.debug.BleDebugViewModel;
import app.bridge3.MainViewModel;
import app.injection.ProfileViewModel;
import app.map.NaviLauncher;
import app.map.OverlayManager;
import app.map.RideRouteCalculator;
import app.ride2.RideSessionController;
import app.ride4.RideStatsController;
import app.ride4.RideStatsRuntime;
import app.ride4.RideStatsRuntimeDependencies;
import app.route.NavigationViewModel;
import app.time.TimeProvider;
import app.map.PoiSearchService;
import app.navigation2.HomeCalibrationRecoveryViewModel;
import app.ride.RideDetailViewModel;
import app.ride.RideViewModel;
import app.ride.ui.PoiPreferenceRepository;
import app.ride.ui.PoiSearchViewModel;
import app.ride.ui.SearchHistoryRepository;
import app.ride2.BleReconnectController;
import app.ride2.CalibrationController;
import app.ride2.OverlayViewModel;
import posture.calibration.AudioPlayer;
import posture.calibration.CalibrationViewModel;
import posture.calibration.PostureCalibrationSync;
import app.ride3.BleClient;
import app.ride3.DeviceStore;
import app.ride6.FreeRideStartViewModel;
import app.ride5.ChartHistory;
import app.ride5.RideDashboardViewModel;
import app.download.DownloadManager;
import app.download.RidingViewModel;
import app.ride2.RotatingFileLogger;
import app.ride6.FilteredLocationTracker;
import app.webbridge.BridgeRegistry;
import auth.EmailRegisterDraft;
import auth.login.AuthViewModel;
import auth.login.BindPhoneViewModel;
import auth.login.EmailLoginViewModel;
import auth.login.EmailRegisterViewModel;
import auth.login.LoginViewModel;
import auth.login.LoginViewModel2;
import auth.login.PasswordSetViewModel;
import auth.login.SmsLoginViewModel;
import auth.login.WechatLoginManager;
import bluetooth2.BleScanner;
import com.valvivio.novuto.DefaultActionsViewModel;
import com.valvivio.novuto.core.data.RideRepository;
import com.valvivio.novuto.core.data.auth.AccountRepository;
import com.valvivio.novuto.core.data.auth.AuthRepository;
import com.valvivio.novuto.core.data.auth.ProfileRepository;
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore;
import com.valvivio.novuto.core.data.profile.RiderProfileRepository;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.LazyClassKeyMap;

/**
 * One view model component per view model: it builds the Hilt view models from the singleton
 * bindings, and the unscoped classes they take (search, map overlay) anew for each.
 */
public final class ViewModelComponentImpl implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    public final SingletonComponentImpl singletonComponent;
    /**
     * None of the providers below read it.
     */
    public final ActivityRetainedComponentImpl activityRetainedComponent;
    public final SavedStateHandle savedStateHandle;

    public ViewModelComponentImpl(SingletonComponentImpl singletonComponent, ActivityRetainedComponentImpl activityRetainedComponent, SavedStateHandle savedStateHandle) {
        this.singletonComponent = singletonComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.savedStateHandle = savedStateHandle;
    }

    /**
     * The application context from the singleton component's context module; every view model or
     * helper here that takes a Context gets this one.
     */
    private Context context() {
        return ApplicationContextModule_ProvideContextFactory.provideContext(singletonComponent.applicationContextModule);
    }

    /**
     * Called anew inside each provider lambda, so a view model gets whatever the provider returns
     * when it is built; the cast gives the provider's result its repository type.
     */
    private AuthRepository authRepository() {
        return (AuthRepository) singletonComponent.authRepositoryProvider.get();
    }

    private AccountRepository accountRepository() {
        return (AccountRepository) singletonComponent.accountRepositoryProvider.get();
    }

    /**
     * The map is rebuilt on every call, but no view model exists until a provider's get() runs.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
        // The lambdas capture this alias and read the providers only when they are invoked.
        SingletonComponentImpl c = singletonComponent;
        // Keys are fully qualified class names, which LazyClassKeyMap matches against the
        // requested Class's name; a key that differs from the real name leaves that view model
        // without a provider.
        Map<String, javax.inject.Provider<ViewModel>> map = new HashMap<>();
        map.put("auth.login.SmsLoginViewModel", () -> new SmsLoginViewModel(authRepository()));
        map.put("auth.login.BindPhoneViewModel", () -> new BindPhoneViewModel(accountRepository()));
        // Registration also takes its form draft from emailFormProvider.
        map.put("auth.login.EmailRegisterViewModel", () -> new EmailRegisterViewModel(authRepository(), (EmailRegisterDraft) c.emailFormProvider.get()));
        map.put("auth.login.PasswordSetViewModel", () -> new PasswordSetViewModel(accountRepository()));
        map.put("auth.login.AuthViewModel", () -> new AuthViewModel(authRepository()));
        map.put("auth.login.LoginViewModel", () -> new LoginViewModel(authRepository()));
        // The only login view model here that also takes the WeChat login manager.
        map.put("auth.login.LoginViewModel2", () -> new LoginViewModel2(authRepository(), (WechatLoginManager) c.wechatLoginManagerProvider.get()));
        map.put("auth.login.EmailLoginViewModel", () -> new EmailLoginViewModel(authRepository()));
        // The CalibrationController comes from deviceCalibrationReaderProvider, so provider names
        // do not always match the type they supply.
        map.put("app.navigation2.HomeCalibrationRecoveryViewModel", () -> new HomeCalibrationRecoveryViewModel(
                (CalibrationRecoveryStore) c.calibrationRecoveryStoreProvider.get(), (BleClient) c.bleClientProvider.get(),
                (DeviceStore) c.deviceStoreProvider.get(), (CalibrationController) c.deviceCalibrationReaderProvider.get()));
        map.put("app.ride2.OverlayViewModel", () -> new OverlayViewModel((BleReconnectController) c.bleReconnectControllerProvider.get()));
        map.put("app.ride5.RideDashboardViewModel", () -> new RideDashboardViewModel((RideSessionController) c.rideSessionControllerProvider.get(),
                (FilteredLocationTracker) c.locationTrackerProvider.get(), (ChartHistory) c.chartHistoryProvider.get(),
                (RideRepository) c.rideRepositoryProvider.get(), (TimeProvider) c.timeProviderProvider.get(),
                (RotatingFileLogger) c.rideFlowLoggerProvider.get()));
        // Written with its full name because DeviceViewModel is not imported; it also takes the
        // application context.
        map.put("app.device.DeviceViewModel", () -> new app.device.DeviceViewModel(context(), (BleClient) c.bleClientProvider.get(),
                (BleScanner) c.bleScannerProvider.get(), (DeviceStore) c.deviceStoreProvider.get()));
        map.put("app.download.RidingViewModel", () -> new RidingViewModel((RideSessionController) c.rideSessionControllerProvider.get(),
                (FilteredLocationTracker) c.locationTrackerProvider.get(), (DownloadManager) c.downloadManagerProvider.get()));
        // PostureCalibrationSync comes from calibrationControllerProvider and AudioPlayer from
        // rideMotionTrackerProvider, another case where the provider name differs from the type it
        // supplies.
        map.put("posture.calibration.CalibrationViewModel", () -> new CalibrationViewModel((PostureCalibrationSync) c.calibrationControllerProvider.get(),
                (AudioPlayer) c.rideMotionTrackerProvider.get(), (RideSessionController) c.rideSessionControllerProvider.get(),
                (BleReconnectController) c.bleReconnectControllerProvider.get(), (CalibrationController) c.deviceCalibrationReaderProvider.get()));
        map.put("app.ble.debug.BleDebugViewModel", () -> new BleDebugViewModel((BleClient) c.bleClientProvider.get(), (BleScanner) c.bleScannerProvider.get()));
        // The search service and both repositories are created per view model on the application
        // context, so two instances never share these objects.
        map.put("app.ride.ui.PoiSearchViewModel", () -> new PoiSearchViewModel(new PoiSearchService(context()),
                new SearchHistoryRepository(context()), new PoiPreferenceRepository(context())));
        map.put("app.ride.RideViewModel", () -> new RideViewModel((RideRepository) c.rideRepositoryProvider.get()));
        // The detail view model gets its own new OverlayManager plus this component's
        // SavedStateHandle.
        map.put("app.ride.RideDetailViewModel", () -> new RideDetailViewModel((RideRepository) c.rideRepositoryProvider.get(),
                new OverlayManager(context()), savedStateHandle));
        // A constructor reference serves as the provider because FreeRideStartViewModel takes no
        // arguments.
        map.put("app.ride6.FreeRideStartViewModel", FreeRideStartViewModel::new);
        // This key is separate from app.ride.RideViewModel: the simple names match but the
        // packages differ. The import covers the other class, so this one and several of its
        // argument types are written in full.
        map.put("app.ride6.RideViewModel", () -> new app.ride6.RideViewModel((RideSessionController) c.rideSessionControllerProvider.get(),
                (app.ride6.FilteredLocationTracker) c.locationTrackerProvider.get(), (app.navigation.RideNavigator) c.rideNavigatorProvider.get(),
                (app.ride2.RotatingFileLogger) c.rideFlowLoggerProvider.get(), (RideRepository) c.rideRepositoryProvider.get(),
                (app.time.TimeProvider) c.timeProviderProvider.get(), (PostureCalibrationSync) c.calibrationControllerProvider.get()));
        // The four registries come from bridge1Provider to bridge4Provider in that order, so the
        // constructor's parameter order decides which registry each slot receives.
        map.put("app.bridge3.MainViewModel", () -> new MainViewModel((BridgeRegistry) c.bridge1Provider.get(),
                (BridgeRegistry) c.bridge2Provider.get(), (BridgeRegistry) c.bridge3Provider.get(),
                (BridgeRegistry) c.bridge4Provider.get(), authRepository()));
        map.put("app.injection.ProfileViewModel", () -> new ProfileViewModel((ProfileRepository) c.profileRepositoryProvider.get(),
                (RiderProfileRepository) c.riderProfileRepositoryProvider.get()));
        map.put("com.valvivio.novuto.DefaultActionsViewModel", DefaultActionsViewModel::new);
        // Unlike the other providers, this one reads process-wide state, fetching
        // RideStatsRuntime's dependencies each time the view model is built.
        map.put("app.route.NavigationViewModel", () -> {
            // The stats controller works on the sheet, holder and overlay that the application
            // installed for the navigation page's views.
            RideStatsRuntimeDependencies deps = RideStatsRuntime.getDependencies();
            RideStatsController stats = new RideStatsController(deps.getController(), deps.getHolder(), deps.getOverlayController());
            return new NavigationViewModel(new NaviLauncher(stats), new RideRouteCalculator(context()),
                    (RideRepository) c.rideRepositoryProvider.get(), (TimeProvider) c.timeProviderProvider.get(), context());
        });
        // Wrapped unmodifiable, so callers cannot add or replace providers.
        return LazyClassKeyMap.of(Collections.unmodifiableMap(map));
    }

    /**
     * Empty because no view model here is built with assisted arguments, so every request goes
     * through the map above.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
        return Collections.emptyMap();
    }
}
