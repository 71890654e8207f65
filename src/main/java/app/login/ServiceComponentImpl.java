/*
 * Service component created from the singleton component. RideBleForegroundService is passed to
 * its one injection method, which sets the service's rideBleManager field from the singleton
 * graph.
 */
package app.login;

import app.ride2.RideServiceInjector;
import app.ride3.BleClient;
import com.valvivio.novuto.core.ble.service.RideBleForegroundService;
import service.ServiceInjector;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Service-scoped component; it holds only the singleton component and injects the BLE service's
 * client from it.
 */
public final class ServiceComponentImpl implements ServiceInjector, RideServiceInjector, ServiceComponent, GeneratedComponent {
    public final SingletonComponentImpl singletonComponent;

    public ServiceComponentImpl(SingletonComponentImpl singletonComponent) {
        this.singletonComponent = singletonComponent;
    }

    @Override
    public void injectRideBleForegroundService(RideBleForegroundService service) {
        // bleClientProvider is a DoubleCheck around id 7, so every injected service gets the same
        // BleClient the rest of the app shares; the cast throws ClassCastException here if that id
        // yields another type.
        service.rideBleManager = (BleClient) singletonComponent.bleClientProvider.get();
    }
}
