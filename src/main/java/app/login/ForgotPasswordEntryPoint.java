/*
 * Method-less entry point installed in the activity component, with ForgotPasswordActivity
 * recorded as the class it was generated for.
 */
package app.login;

import com.valvivio.novuto.ForgotPasswordActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn({ActivityComponent.class})
@GeneratedEntryPoint
@OriginatingElement(topLevelClass = ForgotPasswordActivity.class)
public interface ForgotPasswordEntryPoint {
}
