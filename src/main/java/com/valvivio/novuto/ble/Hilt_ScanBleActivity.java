package com.valvivio.novuto.ble;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives ScanBleActivity: it has ActivityMembersInjector inject the
 * activity with switch id 16 once a context is available, guarded by hiltInjected.
 */
public abstract class Hilt_ScanBleActivity extends HiltBaseActivity {
    public boolean hiltInjected = false;

    protected Hilt_ScanBleActivity() {
        super(16);
    }
}
