package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives EmailRegisterActivity: it has ActivityMembersInjector inject the
 * activity with switch id 5 once a context is available, guarded by injected.
 */
public abstract class Hilt_EmailRegisterActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_EmailRegisterActivity() {
        super(5);
    }
}
