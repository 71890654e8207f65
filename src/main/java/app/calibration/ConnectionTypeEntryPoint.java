package app.calibration;

import com.valvivio.novuto.ble.ConnectionTypeActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point in the activity component for ConnectionTypeActivity. It declares no methods.
 */
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = ConnectionTypeActivity.class
)
public interface ConnectionTypeEntryPoint {
}
