/*
 * Gives the service a lazily created ServiceComponentManager, exposes that manager's component
 * through GeneratedComponentManagerHolder, and casts the component to ServiceInjector to fill the
 * service's fields before the base Service.onCreate runs.
 */
package com.valvivio.novuto.core.ble.service;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import service.ServiceInjector;

/**
 * The superclass Hilt's Gradle plugin gives RideBleForegroundService: the service component
 * injects its fields in onCreate, once.
 */
public abstract class Hilt_RideBleForegroundService extends Service implements GeneratedComponentManagerHolder {
    private volatile ServiceComponentManager componentManager;
    private final Object componentManagerLock = new Object();
    private boolean injected = false;

    @Override
    public void onCreate() {
        // Injection comes first, so the fields are already set when Service.onCreate and anything
        // after this call runs.
        inject();
        super.onCreate();
    }

    @Override
    public final ServiceComponentManager componentManager() {
        // Double-checked locking: the volatile field lets later calls skip the lock, and the
        // second null check under componentManagerLock keeps two racing threads from each building
        // a manager.
        if (componentManager == null) {
            synchronized (componentManagerLock) {
                if (componentManager == null) {
                    componentManager = new ServiceComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    protected void inject() {
        if (!injected) {
            injected = true;
            ((ServiceInjector) generatedComponent()).injectRideBleForegroundService(UnsafeCasts.<RideBleForegroundService>unsafeCast(this));
        }
    }
}
