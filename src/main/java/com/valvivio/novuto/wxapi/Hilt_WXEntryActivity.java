package com.valvivio.novuto.wxapi;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives WXEntryActivity: it has ActivityMembersInjector inject the
 * activity with switch id 2 once a context is available, guarded by injected.
 */
public abstract class Hilt_WXEntryActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_WXEntryActivity() {
        super(2);
    }
}
