/*
 * Creates a RideRepository from the database supplied by a Dagger provider. Each get() call builds
 * a new repository.
 */
package com.valvivio.novuto.core.data;

import dagger.internal.Provider;

public final class RideRepository_Factory implements Provider {
  private final Provider dbProvider;

  public RideRepository_Factory(Provider dbProvider) {
    this.dbProvider = dbProvider;
  }

  public static RideRepository_Factory create(Provider dbProvider) {
    return new RideRepository_Factory(dbProvider);
  }

  public static RideRepository newInstance(NovutoDatabase db) {
    return new RideRepository(db);
  }

  @Override
  public RideRepository get() {
    // The raw provider result is cast to NovutoDatabase, so a provider of any other type throws
    // ClassCastException here.
    return newInstance((NovutoDatabase) dbProvider.get());
  }
}
