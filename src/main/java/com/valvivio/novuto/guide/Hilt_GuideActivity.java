package com.valvivio.novuto.guide;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives GuideActivity: it has ActivityMembersInjector inject the
 * activity with switch id 0 once a context is available, guarded by injected.
 */
public abstract class Hilt_GuideActivity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_GuideActivity() {
        super(0);
    }
}
