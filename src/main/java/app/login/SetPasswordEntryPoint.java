/*
 * Method-less entry point installed in the activity component, with SetPasswordActivity recorded
 * as the class it was generated for.
 */
package app.login;

import com.valvivio.novuto.SetPasswordActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({ActivityComponent.class})
@GeneratedEntryPoint
@OriginatingElement(topLevelClass = SetPasswordActivity.class)
public interface SetPasswordEntryPoint {
}
