package com.valvivio.novuto.guide;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives MinorProtectionActivity: it has ActivityMembersInjector inject the
 * activity with switch id 1 once a context is available, guarded by injected.
 */
public abstract class Hilt_MinorProtectionActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_MinorProtectionActivity() {
        super(1);
    }
}
