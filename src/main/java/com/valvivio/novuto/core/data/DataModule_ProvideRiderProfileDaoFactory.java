/*
 * Returns the RiderProfileDao that DataModule gives for a NovutoDatabase, throwing through
 * checkNotNullFromProvides on a null result.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.profile.RiderProfileDao;
import dagger.internal.Preconditions;

public final class DataModule_ProvideRiderProfileDaoFactory {
  private DataModule_ProvideRiderProfileDaoFactory() {
  }

  public static RiderProfileDao provideRiderProfileDao(NovutoDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRiderProfileDao(db));
  }
}
