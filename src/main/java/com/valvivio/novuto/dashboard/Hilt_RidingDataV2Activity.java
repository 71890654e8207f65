package com.valvivio.novuto.dashboard;

import app.login.HiltBaseActivity;

/**
 * The superclass Hilt's Gradle plugin gives RidingDataV2Activity: it has ActivityMembersInjector inject the
 * activity with switch id 18 once a context is available, guarded by injected. Any id above 17 reaches
 * the injector's default case, which is this activity's.
 */
public abstract class Hilt_RidingDataV2Activity extends HiltBaseActivity {
    public boolean injected = false;

    protected Hilt_RidingDataV2Activity() {
        super(18);
    }
}
