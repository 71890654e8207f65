/*
 * Marker entry point with no methods, installed in Hilt's ActivityComponent and tied by
 * OriginatingElement to MobileLoginActivity.
 */
package app.login;

import com.valvivio.novuto.MobileLoginActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@GeneratedEntryPoint
@OriginatingElement(
  topLevelClass = MobileLoginActivity.class
)
public interface MobileLoginComponentEntryPoint {
}
