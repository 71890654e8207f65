package app.ride2;

import com.valvivio.novuto.feature.ride.session.RideKeepAliveForegroundService;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point in the service component for RideKeepAliveForegroundService, which has no
 * injected members.
 */
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
@OriginatingElement(
    topLevelClass = RideKeepAliveForegroundService.class
)
public interface RideServiceInjector {
}
