/*
 * Marker entry point with no methods, installed in Hilt's SingletonComponent and tied by
 * OriginatingElement to NovutoApplication.
 */
package app.login;

import com.valvivio.novuto.NovutoApplication;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(SingletonComponent.class)
@GeneratedEntryPoint
@OriginatingElement(
  topLevelClass = NovutoApplication.class
)
public interface NovutoSingletonEntryPoint {
}
