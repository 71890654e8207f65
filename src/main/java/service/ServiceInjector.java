/*
 * Lets Hilt's service component reach RideBleForegroundService: the generated component implements
 * this interface, so its one method does the member injection.
 */
package service;

import com.valvivio.novuto.core.ble.service.RideBleForegroundService;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point in the service component that injects RideBleForegroundService.
 */
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
@OriginatingElement(
    topLevelClass = RideBleForegroundService.class
)
public interface ServiceInjector {
    /**
     * Fills the given service's injected fields; they stay unset until this call.
     */
    void injectRideBleForegroundService(RideBleForegroundService service);
}
