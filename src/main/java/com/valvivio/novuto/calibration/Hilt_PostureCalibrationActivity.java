package com.valvivio.novuto.calibration;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives PostureCalibrationActivity: it has ActivityMembersInjector inject the
 * activity with switch id 17 once a context is available, guarded by isInjected.
 */
public abstract class Hilt_PostureCalibrationActivity extends HiltBaseActivity {
    public boolean isInjected = false;

    protected Hilt_PostureCalibrationActivity() {
        super(17);
    }
}
