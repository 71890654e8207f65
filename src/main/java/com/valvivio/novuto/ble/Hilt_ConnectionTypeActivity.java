package com.valvivio.novuto.ble;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives ConnectionTypeActivity: it has ActivityMembersInjector inject the
 * activity with switch id 15 once a context is available, guarded by injected.
 */
public abstract class Hilt_ConnectionTypeActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_ConnectionTypeActivity() {
        super(15);
    }
}
