package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives SetPasswordActivity: it has ActivityMembersInjector inject the
 * activity with switch id 12 once a context is available, guarded by injected.
 */
public abstract class Hilt_SetPasswordActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_SetPasswordActivity() {
        super(12);
    }
}
