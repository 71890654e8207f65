package app.login;

import wechat.WechatEntryPoint;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import app.injection.GuideActivityEntryPoint;
import app.calibration.ConnectionTypeEntryPoint;
import app.calibration.ScanBleEntryPoint;
import app.injection.MinorProtectionEntryPoint;
import app.calibration.RideController;
import app.calibration.RideState;
import posture.PostureCalibrationEntryPoint;

/**
 * This is the activity-level component type. ApplicationComponent extends it, so it must implement
 * every method these interfaces declare. Each activity's entry point must be listed here to reach
 * the activity component, and removing one drops its accessors. Hilt's own view-model, fragment
 * and view builder entry points are listed alongside the application's.
 */
public abstract class ActivityComponentHolder implements
        EmailLoginComponentEntryPoint,
        EmailRegisterComponentEntryPoint,
        EmailRegisterCodeComponentEntryPoint,
        HomeActivityEntryPoint,
        MainActivityEntryPoint,
        MobileLoginComponentEntryPoint,
        RegisterComponentEntryPoint,
        SetPasswordEntryPoint,
        WechatEntryPoint,
        GuideActivityEntryPoint,
        BindPhoneComponentEntryPoint,
        ForgotPasswordEntryPoint,
        ConnectionTypeEntryPoint,
        ScanBleEntryPoint,
        MinorProtectionEntryPoint,
        RideController,
        RideState,
        PostureCalibrationEntryPoint,
        ActivityComponent,
        DefaultViewModelFactories.ActivityEntryPoint,
        HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
        FragmentComponentManager.FragmentComponentBuilderEntryPoint,
        ViewComponentManager.ViewComponentBuilderEntryPoint,
        GeneratedComponent {
}
