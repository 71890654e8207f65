package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives RegisterActivity: it has ActivityMembersInjector inject the
 * activity with switch id 11 once a context is available, guarded by componentInjected.
 */
public abstract class Hilt_RegisterActivity extends HiltBaseActivity {
    public boolean componentInjected = false;

    protected Hilt_RegisterActivity() {
        super(11);
    }
}
