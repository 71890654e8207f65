/*
 * Returns the TelemetryDao that DataModule gives for a NovutoDatabase, throwing through
 * checkNotNullFromProvides on a null result.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.telemetry.TelemetryDao;
import dagger.internal.Preconditions;

public final class DataModule_ProvideTelemetryDaoFactory {
  private DataModule_ProvideTelemetryDaoFactory() {
  }

  public static TelemetryDao provideTelemetryDao(NovutoDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideTelemetryDao(db));
  }
}
