/*
 * Empty Hilt entry point installed in the activity component and tied by its annotations to
 * ScanBleActivity; it declares no accessors.
 */
package app.calibration;

import com.valvivio.novuto.ble.ScanBleActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = ScanBleActivity.class
)
public interface ScanBleEntryPoint {
}
