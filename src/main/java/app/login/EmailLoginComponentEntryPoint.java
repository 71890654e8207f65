/*
 * Marker entry point with no methods, installed in Hilt's ActivityComponent and tied by
 * OriginatingElement to EmailLoginActivity.
 */
package app.login;

import com.valvivio.novuto.EmailLoginActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@GeneratedEntryPoint
@OriginatingElement(
  topLevelClass = EmailLoginActivity.class
)
public interface EmailLoginComponentEntryPoint {
}
