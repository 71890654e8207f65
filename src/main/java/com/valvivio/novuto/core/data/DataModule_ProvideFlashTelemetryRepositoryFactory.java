/*
 * Returns the FlashTelemetryRepository that DataModule builds over a TelemetryDao;
 * checkNotNullFromProvides throws if DataModule returns null, and the class itself holds no state.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.telemetry.FlashTelemetryRepository;
import com.valvivio.novuto.core.data.telemetry.TelemetryDao;
import dagger.internal.Preconditions;

public final class DataModule_ProvideFlashTelemetryRepositoryFactory {
  private DataModule_ProvideFlashTelemetryRepositoryFactory() {
  }

  public static FlashTelemetryRepository provideFlashTelemetryRepository(TelemetryDao dao) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideFlashTelemetryRepository(dao));
  }
}
