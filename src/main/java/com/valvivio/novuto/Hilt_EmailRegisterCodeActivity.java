package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives EmailRegisterCodeActivity: it has ActivityMembersInjector inject the
 * activity with switch id 6 once a context is available, guarded by injected.
 */
public abstract class Hilt_EmailRegisterCodeActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_EmailRegisterCodeActivity() {
        super(6);
    }
}
