package posture;

import com.valvivio.novuto.calibration.PostureCalibrationActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point in the activity component for PostureCalibrationActivity. It declares no methods.
 */
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
@OriginatingElement(
    topLevelClass = PostureCalibrationActivity.class
)
public interface PostureCalibrationEntryPoint {
}
