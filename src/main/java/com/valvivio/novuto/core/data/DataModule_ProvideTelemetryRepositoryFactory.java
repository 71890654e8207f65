package com.valvivio.novuto.core.data;

import F2.G_2;

import P3.c_2;

import com.valvivio.novuto.core.data.telemetry.TelemetryDao;
import com.valvivio.novuto.core.data.telemetry.TelemetryRepository;

import app.net.ErrorContextProvider;

import api.TelemetryApi;

import time.TimeProvider;

/**
 * Builds the repository through DataModule.INSTANCE, so setup done there applies, and this factory
 * keeps no repository of its own.
 */
public final class DataModule_ProvideTelemetryRepositoryFactory implements c_2 {
  private final c_2 authTokenProvider;

  private final c_2 daoProvider;

  private final c_2 jsonProvider;

  private final c_2 telemetryApiProvider;

  private final c_2 timeProvider;

  /**
   * Argument order differs from field order; create() and callers must pass dao, telemetry API,
   * json, time, then auth token.
   */
  public DataModule_ProvideTelemetryRepositoryFactory(c_2 daoProvider, c_2 telemetryApiProvider,
      c_2 jsonProvider, c_2 timeProvider, c_2 authTokenProvider) {
    this.daoProvider = daoProvider;
    this.telemetryApiProvider = telemetryApiProvider;
    this.jsonProvider = jsonProvider;
    this.timeProvider = timeProvider;
    this.authTokenProvider = authTokenProvider;
  }

  public static DataModule_ProvideTelemetryRepositoryFactory create(c_2 daoProvider,
      c_2 telemetryApiProvider, c_2 jsonProvider, c_2 timeProvider,
      c_2 authTokenProvider) {
    return new DataModule_ProvideTelemetryRepositoryFactory(daoProvider, telemetryApiProvider, jsonProvider, timeProvider, authTokenProvider );
  }

  public static TelemetryRepository provideTelemetryRepository(TelemetryDao dao,
      TelemetryApi telemetryApi, F4.c_2 json, TimeProvider timeProvider,
      ErrorContextProvider authToken) {
    TelemetryRepository repository = DataModule.INSTANCE.provideTelemetryRepository(dao, telemetryApi, json, timeProvider, authToken);
    G_2.l(repository);
    return repository;
  }

  @Override
  public TelemetryRepository get() {
    // The auth token slot is typed ErrorContextProvider, which AuthTokenSourceImpl implements; any
    // other type from that provider fails here with ClassCastException.
    return provideTelemetryRepository((TelemetryDao) daoProvider.get(), (TelemetryApi) telemetryApiProvider.get(), (F4.c_2) jsonProvider.get(), (TimeProvider) timeProvider.get(), (ErrorContextProvider) authTokenProvider.get() );
  }
}
