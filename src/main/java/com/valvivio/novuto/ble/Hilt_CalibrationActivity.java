package com.valvivio.novuto.ble;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives CalibrationActivity: it has ActivityMembersInjector inject the
 * activity with switch id 14 once a context is available, guarded by injected.
 */
public abstract class Hilt_CalibrationActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_CalibrationActivity() {
        super(14);
    }
}
