/*
 * Fills an activity's dependency fields once its context is available, choosing the activity type
 * by an integer id given at construction. onContextAvailable maps each id from 0 to 17 to one
 * activity class and casts the stored target to it. Each inject method checks and sets a boolean
 * on the activity itself, so repeated callbacks do nothing after the first. It then casts the
 * activity's generated component to its entry-point interface and to ApplicationComponent, and
 * copies values from the singleton component's providers into the activity's fields. The id and
 * the target's real class must agree, or the cast throws.
 */
package app.injection;

import app.ride2.BleReconnectController;
import app.ride2.CalibrationController;
import app.ride2.PendingOrdersSync;
import app.ride2.RideMotionTracker;
import app.ride2.TelemetrySyncManager;

import app.login.ApplicationComponent;
import app.login.EmailLoginComponentEntryPoint;
import app.login.EmailRegisterCodeComponentEntryPoint;
import app.login.EmailRegisterComponentEntryPoint;
import app.login.HiltBaseActivity;
import app.login.HomeActivityEntryPoint;
import app.login.MainActivityEntryPoint;
import app.login.MobileLoginComponentEntryPoint;
import app.login.RegisterComponentEntryPoint;
import app.login.SetPasswordEntryPoint;
import app.login.SingletonComponentImpl;

import auth.login.AuthSessionNavigator;
import auth.EmailRegisterDraft;
import auth.login.WechatLoginManager;

import app.calibration.CalibrationStatusUploader;

import app.ble.calibration.PermissionRequester;

import app.ride3.BleClient;
import app.ride3.DeviceStore;

import app.navigation.RideNavigator;
import app.download.DownloadManager;

import bluetooth2.BleScanner;
import app.api.CalibrationApi;
import wechat.WechatEntryPoint;

import com.valvivio.novuto.EmailLoginActivity;
import com.valvivio.novuto.EmailRegisterActivity;
import com.valvivio.novuto.EmailRegisterCodeActivity;
import com.valvivio.novuto.HomeActivity;
import com.valvivio.novuto.MainActivity;
import com.valvivio.novuto.MobileLoginActivity;
import com.valvivio.novuto.RegisterActivity;
import com.valvivio.novuto.SetPasswordActivity;
import com.valvivio.novuto.core.data.auth.AccountRepository;
import com.valvivio.novuto.core.data.auth.AuthDataStore;
import com.valvivio.novuto.core.data.auth.AuthRepository;
import com.valvivio.novuto.core.data.auth.AuthSessionGate;
import com.valvivio.novuto.core.data.auth.AuthTokenHolder;
import com.valvivio.novuto.core.data.calibration.CalibrationRecoveryStore;
import com.valvivio.novuto.wxapi.WXEntryActivity;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;

import auth.H5AuthStateWriter;

import dagger.hilt.internal.UnsafeCasts;
import com.valvivio.novuto.guide.GuideActivity;
import com.valvivio.novuto.BindPhoneActivity;
import app.login.BindPhoneComponentEntryPoint;
import com.valvivio.novuto.ForgotPasswordActivity;
import app.login.ForgotPasswordEntryPoint;
import com.valvivio.novuto.ble.ConnectionTypeActivity;
import app.calibration.ConnectionTypeEntryPoint;
import com.valvivio.novuto.ble.ScanBleActivity;
import app.calibration.ScanBleEntryPoint;
import app.ride3.EventSink;
import com.valvivio.novuto.guide.MinorProtectionActivity;
import com.valvivio.novuto.ble.CalibratingActivity;
import app.calibration.RideController;
import com.valvivio.novuto.ble.CalibrationActivity;
import app.calibration.RideState;
import com.valvivio.novuto.calibration.PostureCalibrationActivity;
import posture.PostureCalibrationEntryPoint;
import com.valvivio.novuto.dashboard.RidingDataV2Activity;
import app.dashboard.screen.RidingDataEntryPoint;

/**
 * 按 switchId 为对应的 Activity 注入 Hilt 依赖，每个 Activity 只注入一次。
 */
public final class ActivityMembersInjector implements OnContextAvailableListener {
  /**
   * Chooses which inject method runs; ids 0 to 17 each have a case and every other value falls to
   * the RidingDataV2Activity branch.
   */
  public final int switchId;

  /**
   * Held as ComponentActivity and cast to the concrete activity type only when the callback fires,
   * so a wrong pairing fails then, not at construction.
   */
  public final ComponentActivity target;

  /**
   * Nothing is injected here; work waits for onContextAvailable, and the two fields never change
   * afterwards.
   */
  public ActivityMembersInjector(ComponentActivity bridge, int switchId) {
    this.switchId = switchId;
    this.target = bridge;
  }

  /**
   * The context argument is not read; everything comes from the target activity's own generated
   * component.
   */
  @Override
  public final void onContextAvailable(Context context) {
    // Each case casts target before calling its inject method, so an id paired with the wrong
    // activity throws ClassCastException before any injected flag is touched.
    switch(switchId) {
      case 2:
        injectWXEntryActivity((WXEntryActivity) target);
        return;

      case 4:
        injectEmailLoginActivity((EmailLoginActivity) target);
        return;

      case 5:
        injectEmailRegisterActivity((EmailRegisterActivity) target);
        return;

      case 6:
        injectEmailRegisterCodeActivity((EmailRegisterCodeActivity) target);
        return;

      // This id casts to HiltBaseActivity rather than HomeActivity; the narrowing to HomeActivity
      // happens inside injectHomeActivity through unsafeCast.
      case 8:
        injectHomeActivity((HiltBaseActivity) target);
        return;

      case 9:
        injectMainActivity((MainActivity) target);
        return;

      case 10:
        injectMobileLoginActivity((MobileLoginActivity) target);
        return;

      case 11:
        injectRegisterActivity((RegisterActivity) target);
        return;

      case 12:
        injectSetPasswordActivity((SetPasswordActivity) target);
        return;

      case 0:
        injectGuideActivity((GuideActivity) target);
        return;

      case 3:
        injectBindPhoneActivity((BindPhoneActivity) target);
        return;

      case 7:
        injectForgotPasswordActivity((ForgotPasswordActivity) target);
        return;

      case 15:
        injectConnectionTypeActivity((ConnectionTypeActivity) target);
        return;

      case 16:
        injectScanBleActivity((ScanBleActivity) target);
        return;

      case 1:
        injectMinorProtectionActivity((MinorProtectionActivity) target);
        return;

      case 13:
        injectCalibratingActivity((CalibratingActivity) target);
        return;

      case 14:
        injectCalibrationActivity((CalibrationActivity) target);
        return;

      case 17:
        injectPostureCalibrationActivity((PostureCalibrationActivity) target);
        return;
      // Catches every id not listed above, for example 18 or -1, and treats the target as a
      // RidingDataV2Activity; a target of another class throws here.
      default:
        injectRidingDataV2Activity((RidingDataV2Activity) target);
        return;

    }
  }

  private void injectWXEntryActivity(WXEntryActivity wXEntryActivity) {
    // The flag lives on the activity, not on this listener, so a second listener for the same
    // activity also skips the injection.
    if (wXEntryActivity.injected) {
      return;
    }
    // The flag is set before any provider is read; if a provider throws, the flag stays true and
    // later callbacks return early without retrying.
    wXEntryActivity.injected = true;
    // The object from generatedComponent must implement both this entry-point interface and
    // ApplicationComponent, since the next steps cast it to each in turn.
    WechatEntryPoint entryPoint = (WechatEntryPoint) wXEntryActivity.generatedComponent();
    // Returns the same object through an unchecked cast, so nothing is checked at runtime; the
    // parameter already has this type.
    WXEntryActivity activity = UnsafeCasts.unsafeCast(wXEntryActivity);
    activity.wechatAuthManager =
        (WechatLoginManager) ((ApplicationComponent) entryPoint).singletonComponent.wechatLoginManagerProvider.get();
  }

  private void injectEmailLoginActivity(EmailLoginActivity emailLoginActivity) {
    if (emailLoginActivity.injected) {
      return;
    }
    emailLoginActivity.injected = true;
    EmailLoginComponentEntryPoint entryPoint = (EmailLoginComponentEntryPoint) emailLoginActivity.generatedComponent();
    EmailLoginActivity activity = UnsafeCasts.unsafeCast(emailLoginActivity);
    // Every field below is read from this one singletonComponent, so all of this activity's values
    // come from the same component.
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.wechatAuthManager = (WechatLoginManager) singletonComponent.wechatLoginManagerProvider.get();
    activity.authPostLoginNavigator = (AuthSessionNavigator) singletonComponent.authSessionNavigatorProvider.get();
  }

  private void injectEmailRegisterActivity(EmailRegisterActivity emailRegisterActivity) {
    if (emailRegisterActivity.injected) {
      return;
    }
    emailRegisterActivity.injected = true;
    EmailRegisterComponentEntryPoint entryPoint = (EmailRegisterComponentEntryPoint) emailRegisterActivity.generatedComponent();
    EmailRegisterActivity activity = UnsafeCasts.unsafeCast(emailRegisterActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    // The email-register draft comes from emailFormProvider; the code activity below reads the
    // same provider, so whether both screens see one draft depends on that provider's scoping.
    activity.emailRegisterDraft = (EmailRegisterDraft) singletonComponent.emailFormProvider.get();
    activity.authPostLoginNavigator = (AuthSessionNavigator) singletonComponent.authSessionNavigatorProvider.get();
    activity.wechatAuthManager = (WechatLoginManager) singletonComponent.wechatLoginManagerProvider.get();
  }

  private void injectEmailRegisterCodeActivity(EmailRegisterCodeActivity emailRegisterCodeActivity) {
    if (emailRegisterCodeActivity.injected) {
      return;
    }
    emailRegisterCodeActivity.injected = true;
    EmailRegisterCodeComponentEntryPoint entryPoint = (EmailRegisterCodeComponentEntryPoint) emailRegisterCodeActivity.generatedComponent();
    EmailRegisterCodeActivity activity = UnsafeCasts.unsafeCast(emailRegisterCodeActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.emailRegisterDraft = (EmailRegisterDraft) singletonComponent.emailFormProvider.get();
    activity.authPostLoginNavigator = (AuthSessionNavigator) singletonComponent.authSessionNavigatorProvider.get();
  }

  private void injectHomeActivity(HiltBaseActivity hiltBaseActivity) {
    // This activity's guard flag is extrasCreated, not injected; each activity type uses its own
    // flag name, and a new inject method must test and set that class's flag.
    if (hiltBaseActivity.extrasCreated) {
      return;
    }
    hiltBaseActivity.extrasCreated = true;
    HomeActivityEntryPoint entryPoint = (HomeActivityEntryPoint) hiltBaseActivity.generatedComponent();
    // Narrows the HiltBaseActivity from case 8 to HomeActivity with no runtime check; a
    // HiltBaseActivity of another subclass would fail only when a field is assigned.
    HomeActivity activity = UnsafeCasts.unsafeCast(hiltBaseActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.authDataStore = (AuthDataStore) singletonComponent.authDataStoreProvider.get();
    // AuthSessionGate and H5AuthStateWriter are built with new, so each injection gets fresh
    // instances instead of values from a provider.
    activity.authSessionGate = new AuthSessionGate();
    activity.authRepository = (AuthRepository) singletonComponent.authRepositoryProvider.get();
    activity.h5AuthStateWriter = new H5AuthStateWriter();
    activity.authTokenHolder = (AuthTokenHolder) singletonComponent.authTokenHolderProvider.get();
  }

  private void injectMainActivity(MainActivity mainActivity) {
    if (mainActivity.injected) {
      return;
    }
    mainActivity.injected = true;
    MainActivityEntryPoint entryPoint = (MainActivityEntryPoint) mainActivity.generatedComponent();
    MainActivity activity = UnsafeCasts.unsafeCast(mainActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    // Field names do not follow the provided types: a TelemetrySyncManager goes into
    // homeFlashSyncCoordinator and a PendingOrdersSync into pendingOrdersSyncCoordinator, so match
    // fields by the provider named on the right.
    activity.homeFlashSyncCoordinator = (TelemetrySyncManager) singletonComponent.telemetrySyncManagerProvider.get();
    activity.pendingOrdersSyncCoordinator = (PendingOrdersSync) singletonComponent.pendingOrdersSyncProvider.get();
    activity.bleClient = (BleClient) singletonComponent.bleClientProvider.get();
  }

  private void injectMobileLoginActivity(MobileLoginActivity mobileLoginActivity) {
    // Guarded by componentReady, this activity's own flag name.
    if (mobileLoginActivity.componentReady) {
      return;
    }
    mobileLoginActivity.componentReady = true;
    MobileLoginComponentEntryPoint entryPoint = (MobileLoginComponentEntryPoint) mobileLoginActivity.generatedComponent();
    MobileLoginActivity activity = UnsafeCasts.unsafeCast(mobileLoginActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.wechatAuthManager = (WechatLoginManager) singletonComponent.wechatLoginManagerProvider.get();
    activity.authPostLoginNavigator = (AuthSessionNavigator) singletonComponent.authSessionNavigatorProvider.get();
  }

  private void injectRegisterActivity(RegisterActivity registerActivity) {
    // Guarded by componentInjected, this activity's own flag name.
    if (registerActivity.componentInjected) {
      return;
    }
    registerActivity.componentInjected = true;
    RegisterComponentEntryPoint entryPoint = (RegisterComponentEntryPoint) registerActivity.generatedComponent();
    RegisterActivity activity = UnsafeCasts.unsafeCast(registerActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.authPostLoginNavigator = (AuthSessionNavigator) singletonComponent.authSessionNavigatorProvider.get();
    activity.wechatAuthManager = (WechatLoginManager) singletonComponent.wechatLoginManagerProvider.get();
  }

  private void injectSetPasswordActivity(SetPasswordActivity setPasswordActivity) {
    if (setPasswordActivity.injected) {
      return;
    }
    setPasswordActivity.injected = true;
    // Only the flag is set and the component cast; no fields are assigned, but the cast still
    // throws if the component lacks this entry-point type.
    SetPasswordEntryPoint entryPoint = (SetPasswordEntryPoint) setPasswordActivity.generatedComponent();
    SetPasswordActivity activity = UnsafeCasts.unsafeCast(setPasswordActivity);
  }

  private void injectGuideActivity(GuideActivity guideActivity) {
    if (guideActivity.injected) {
      return;
    }
    guideActivity.injected = true;
    // GuideActivityEntryPoint is declared in this package, unlike most entry points, which are
    // imported from app.login.
    GuideActivityEntryPoint entryPoint = (GuideActivityEntryPoint) guideActivity.generatedComponent();
    GuideActivity activity = UnsafeCasts.unsafeCast(guideActivity);
  }

  private void injectBindPhoneActivity(BindPhoneActivity bindPhoneActivity) {
    if (bindPhoneActivity.injected) {
      return;
    }
    bindPhoneActivity.injected = true;
    BindPhoneComponentEntryPoint entryPoint = (BindPhoneComponentEntryPoint) bindPhoneActivity.generatedComponent();
    BindPhoneActivity activity = UnsafeCasts.unsafeCast(bindPhoneActivity);
  }

  private void injectForgotPasswordActivity(ForgotPasswordActivity forgotPasswordActivity) {
    if (forgotPasswordActivity.injected) {
      return;
    }
    forgotPasswordActivity.injected = true;
    ForgotPasswordEntryPoint entryPoint = (ForgotPasswordEntryPoint) forgotPasswordActivity.generatedComponent();
    ForgotPasswordActivity activity = UnsafeCasts.unsafeCast(forgotPasswordActivity);
  }

  private void injectConnectionTypeActivity(ConnectionTypeActivity connectionTypeActivity) {
    if (connectionTypeActivity.injected) {
      return;
    }
    connectionTypeActivity.injected = true;
    ConnectionTypeEntryPoint entryPoint = (ConnectionTypeEntryPoint) connectionTypeActivity.generatedComponent();
    ConnectionTypeActivity activity = UnsafeCasts.unsafeCast(connectionTypeActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    // This method and injectScanBleActivity both take client, blePermissionRequester, deviceApi
    // and authDataStore from the same four providers; a change to one set of these fields likely
    // belongs in both.
    activity.client = (BleClient) singletonComponent.bleClientProvider.get();
    activity.blePermissionRequester = (PermissionRequester) singletonComponent.permissionRequesterProvider.get();
    activity.deviceApi = (CalibrationApi) singletonComponent.calibrationApiProvider.get();
    activity.authDataStore = (AuthDataStore) singletonComponent.authDataStoreProvider.get();
  }

  private void injectScanBleActivity(ScanBleActivity scanBleActivity) {
    // Guarded by hiltInjected, this activity's own flag name.
    if (scanBleActivity.hiltInjected) {
      return;
    }
    scanBleActivity.hiltInjected = true;
    ScanBleEntryPoint entryPoint = (ScanBleEntryPoint) scanBleActivity.generatedComponent();
    ScanBleActivity activity = UnsafeCasts.unsafeCast(scanBleActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.scanner = (BleScanner) singletonComponent.bleScannerProvider.get();
    // The connectionLogger field is typed by the EventSink it receives from
    // connectionLoggerProvider.
    activity.connectionLogger = (EventSink) singletonComponent.connectionLoggerProvider.get();
    activity.client = (BleClient) singletonComponent.bleClientProvider.get();
    activity.blePermissionRequester = (PermissionRequester) singletonComponent.permissionRequesterProvider.get();
    activity.deviceApi = (CalibrationApi) singletonComponent.calibrationApiProvider.get();
    activity.authDataStore = (AuthDataStore) singletonComponent.authDataStoreProvider.get();
  }

  private void injectMinorProtectionActivity(MinorProtectionActivity minorProtectionActivity) {
    if (minorProtectionActivity.injected) {
      return;
    }
    minorProtectionActivity.injected = true;
    // MinorProtectionEntryPoint is declared in this package next to this class.
    MinorProtectionEntryPoint entryPoint =
        (MinorProtectionEntryPoint) minorProtectionActivity.generatedComponent();
    MinorProtectionActivity activity = UnsafeCasts.unsafeCast(minorProtectionActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.authRepository = (AuthRepository) singletonComponent.authRepositoryProvider.get();
    activity.accountRepository = (AccountRepository) singletonComponent.accountRepositoryProvider.get();
    // As in injectHomeActivity, H5AuthStateWriter is created fresh here, while both repositories
    // come from providers.
    activity.h5AuthStateWriter = new H5AuthStateWriter();
  }

  private void injectCalibratingActivity(CalibratingActivity calibratingActivity) {
    if (calibratingActivity.injected) {
      return;
    }
    calibratingActivity.injected = true;
    // The entry point here is typed RideController, and the cast to ApplicationComponent must also
    // succeed for singletonComponent to be reached.
    RideController entryPoint = (RideController) calibratingActivity.generatedComponent();
    CalibratingActivity activity = UnsafeCasts.unsafeCast(calibratingActivity);
    SingletonComponentImpl singletonComponent = ((ApplicationComponent) entryPoint).singletonComponent;
    activity.client = (BleClient) singletonComponent.bleClientProvider.get();
    activity.deviceStore = (DeviceStore) singletonComponent.deviceStoreProvider.get();
    activity.blePermissionRequester = (PermissionRequester) singletonComponent.permissionRequesterProvider.get();
    // The uploader is built from three provider values; bleClientProvider and deviceStoreProvider
    // are called again for it, so whether it shares instances with client and deviceStore above
    // depends on those providers' scoping.
    activity.calibrationCompletionCoordinator = new CalibrationStatusUploader(
        (BleClient) singletonComponent.bleClientProvider.get(),
        (DeviceStore) singletonComponent.deviceStoreProvider.get(),
        (CalibrationApi) singletonComponent.calibrationApiProvider.get());
    activity.bleReconnectOverlay = (BleReconnectController) singletonComponent.bleReconnectControllerProvider.get();
    // CalibrationController comes from deviceCalibrationReaderProvider and RideMotionTracker from
    // rideTimeSourceProvider; provider names and field types differ, so follow the provider when
    // tracing a value.
    activity.heartbeatCalibrationFlowCoordinator = (CalibrationController) singletonComponent.deviceCalibrationReaderProvider.get();
    activity.calibrationRecoveryStore = (CalibrationRecoveryStore) singletonComponent.calibrationRecoveryStoreProvider.get();
    activity.rideVoiceCoordinator = (RideMotionTracker) singletonComponent.rideTimeSourceProvider.get();
    // postureVideoPackRepository receives the DownloadManager from downloadManagerProvider.
    activity.postureVideoPackRepository = (DownloadManager) singletonComponent.downloadManagerProvider.get();
  }

  private void injectCalibrationActivity(CalibrationActivity calibrationActivity) {
    if (calibrationActivity.injected) {
      return;
    }
    calibrationActivity.injected = true;
    // The entry point is typed RideState, and ApplicationComponent is cast again on each of the
    // two lines below.
    RideState entryPoint = (RideState) calibrationActivity.generatedComponent();
    CalibrationActivity activity = UnsafeCasts.unsafeCast(calibrationActivity);
    activity.bleClient = (BleClient) ((ApplicationComponent) entryPoint).singletonComponent.bleClientProvider.get();
    activity.sessionHolder = (DeviceStore) ((ApplicationComponent) entryPoint).singletonComponent.deviceStoreProvider.get();
  }

  private void injectPostureCalibrationActivity(PostureCalibrationActivity postureCalibrationActivity) {
    // Guarded by isInjected, this activity's own flag name.
    if (postureCalibrationActivity.isInjected) {
      return;
    }
    postureCalibrationActivity.isInjected = true;
    PostureCalibrationEntryPoint entryPoint = (PostureCalibrationEntryPoint) postureCalibrationActivity.generatedComponent();
    PostureCalibrationActivity activity = UnsafeCasts.unsafeCast(postureCalibrationActivity);
  }

  private void injectRidingDataV2Activity(RidingDataV2Activity ridingDataV2Activity) {
    if (ridingDataV2Activity.injected) {
      return;
    }
    ridingDataV2Activity.injected = true;
    RidingDataEntryPoint entryPoint = (RidingDataEntryPoint) ridingDataV2Activity.generatedComponent();
    RidingDataV2Activity activity = UnsafeCasts.unsafeCast(ridingDataV2Activity);
    // Only embeddedRideNavigator is filled, from rideNavigatorProvider.
    activity.embeddedRideNavigator = (RideNavigator) ((ApplicationComponent) entryPoint).singletonComponent.rideNavigatorProvider.get();
  }
}
