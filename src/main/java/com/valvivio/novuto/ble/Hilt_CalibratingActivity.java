package com.valvivio.novuto.ble;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives CalibratingActivity: it has ActivityMembersInjector inject the
 * activity with switch id 13 once a context is available, guarded by injected.
 */
public abstract class Hilt_CalibratingActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_CalibratingActivity() {
        super(13);
    }
}
