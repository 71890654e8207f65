/*
 * Returns the RiderProfileRepository that DataModule builds over a RiderProfileDao;
 * Preconditions.checkNotNullFromProvides throws if DataModule returns null instead of an instance.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.profile.RiderProfileDao;
import com.valvivio.novuto.core.data.profile.RiderProfileRepository;
import dagger.internal.Preconditions;

public final class DataModule_ProvideRiderProfileRepositoryFactory {
  private DataModule_ProvideRiderProfileRepositoryFactory() {
  }

  public static RiderProfileRepository provideRiderProfileRepository(RiderProfileDao dao) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideRiderProfileRepository(dao));
  }
}
