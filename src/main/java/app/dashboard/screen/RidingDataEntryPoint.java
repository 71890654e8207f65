package app.dashboard.screen;

import com.valvivio.novuto.dashboard.RidingDataV2Activity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point in the activity component for RidingDataV2Activity. It declares no methods.
 */
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = RidingDataV2Activity.class
)
public interface RidingDataEntryPoint {
}
