package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives EmailLoginActivity: it has ActivityMembersInjector inject the
 * activity with switch id 4 once a context is available, guarded by injected.
 */
public abstract class Hilt_EmailLoginActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_EmailLoginActivity() {
        super(4);
    }
}
