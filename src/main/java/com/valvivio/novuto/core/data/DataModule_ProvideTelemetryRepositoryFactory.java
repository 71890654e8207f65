/*
 * Builds the TelemetryRepository for Dagger. get() pulls a DAO, the telemetry API, a Json
 * instance, a time provider and a token source from five injected providers. It hands them to
 * DataModule.INSTANCE.provideTelemetryRepository. The static provideTelemetryRepository can also
 * be called directly with ready-made arguments, and it rejects a null result.
 */
package com.valvivio.novuto.core.data;

import dagger.internal.Preconditions;

import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import com.valvivio.novuto.core.data.telemetry.TelemetryDao;
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository;

import app.net.ErrorContextProvider;

import app.api.TelemetryApi;

import app.time.TimeProvider;

public final class DataModule_ProvideTelemetryRepositoryFactory implements Provider {
  private final Provider authTokenProvider;

  private final Provider daoProvider;

  private final Provider jsonProvider;

  private final Provider telemetryApiProvider;

  private final Provider timeProvider;

  /**
   * The providers are only stored here and are not called until get(), so building the factory
   * resolves none of the dependencies.
   */
  public DataModule_ProvideTelemetryRepositoryFactory(Provider daoProvider, Provider telemetryApiProvider,
      Provider jsonProvider, Provider timeProvider, Provider authTokenProvider) {
    this.daoProvider = daoProvider;
    this.telemetryApiProvider = telemetryApiProvider;
    this.jsonProvider = jsonProvider;
    this.timeProvider = timeProvider;
    this.authTokenProvider = authTokenProvider;
  }

  public static DataModule_ProvideTelemetryRepositoryFactory create(Provider daoProvider,
      Provider telemetryApiProvider, Provider jsonProvider, Provider timeProvider,
      Provider authTokenProvider) {
    return new DataModule_ProvideTelemetryRepositoryFactory(daoProvider, telemetryApiProvider, jsonProvider, timeProvider, authTokenProvider );
  }

  public static TelemetryRepository provideTelemetryRepository(TelemetryDao dao,
      TelemetryApi telemetryApi, Json json, TimeProvider timeProvider,
      ErrorContextProvider authToken) {
    TelemetryRepository repository = DataModule.INSTANCE.provideTelemetryRepository(dao, telemetryApi, json, timeProvider, authToken);
    // Throws NullPointerException if the module method returns null, so a null repository never
    // reaches the code that asked for it.
    Preconditions.checkNotNullFromProvides(repository);
    return repository;
  }

  @Override
  public TelemetryRepository get() {
    // The providers are raw, so each result is cast, and a provider bound to the wrong type fails
    // here with ClassCastException. Java evaluates arguments left to right, so the dependencies
    // are requested in the order DAO, API, Json, time, token.
    return provideTelemetryRepository((TelemetryDao) daoProvider.get(), (TelemetryApi) telemetryApiProvider.get(), (Json) jsonProvider.get(), (TimeProvider) timeProvider.get(), (ErrorContextProvider) authTokenProvider.get() );
  }
}
