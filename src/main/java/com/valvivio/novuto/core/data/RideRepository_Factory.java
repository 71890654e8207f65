package com.valvivio.novuto.core.data;

import P3.c_2;

public final class RideRepository_Factory implements c_2 {
  private final c_2 dbProvider;

  public RideRepository_Factory(c_2 dbProvider) {
    this.dbProvider = dbProvider;
  }

  public static RideRepository_Factory create(c_2 dbProvider) {
    return new RideRepository_Factory(dbProvider);
  }

  /**
   * Lets callers build a RideRepository from a database directly, without going through get().
   */
  public static RideRepository newInstance(NovutoDatabase db) {
    return new RideRepository(db);
  }

  @Override
  public RideRepository get() {
    return newInstance((NovutoDatabase) dbProvider.get());
  }
}
