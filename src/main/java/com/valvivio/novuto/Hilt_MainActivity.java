package com.valvivio.novuto;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives MainActivity: it has ActivityMembersInjector inject the
 * activity with switch id 9 once a context is available, guarded by injected.
 */
public abstract class Hilt_MainActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_MainActivity() {
        super(9);
    }
}
