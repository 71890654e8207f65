package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives MobileLoginActivity: it has ActivityMembersInjector inject the
 * activity with switch id 10 once a context is available, guarded by componentReady.
 */
public abstract class Hilt_MobileLoginActivity extends HiltBaseActivity {
    public boolean componentReady = false;

    protected Hilt_MobileLoginActivity() {
        super(10);
    }
}
