package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives ForgotPasswordActivity: it has ActivityMembersInjector inject the
 * activity with switch id 7 once a context is available, guarded by injected.
 */
public abstract class Hilt_ForgotPasswordActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_ForgotPasswordActivity() {
        super(7);
    }
}
