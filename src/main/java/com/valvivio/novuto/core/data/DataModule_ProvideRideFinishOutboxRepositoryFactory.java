/*
 * Returns the RideFinishOutboxRepository that DataModule builds from a TelemetryDao and a Json
 * instance; Preconditions.checkNotNullFromProvides throws if DataModule returns null instead.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.telemetry.RideFinishOutboxRepository;
import com.valvivio.novuto.core.data.telemetry.TelemetryDao;
import dagger.internal.Preconditions;
import kotlinx.serialization.json.Json;

public final class DataModule_ProvideRideFinishOutboxRepositoryFactory {
  private DataModule_ProvideRideFinishOutboxRepositoryFactory() {
  }

  public static RideFinishOutboxRepository provideRideFinishOutboxRepository(TelemetryDao dao, Json json) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRideFinishOutboxRepository(dao, json));
  }
}
