package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives BindPhoneActivity: it has ActivityMembersInjector inject the
 * activity with switch id 3 once a context is available, guarded by injected.
 */
public abstract class Hilt_BindPhoneActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_BindPhoneActivity() {
        super(3);
    }
}
