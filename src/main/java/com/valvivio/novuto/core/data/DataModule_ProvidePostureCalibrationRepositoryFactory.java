/*
 * Returns the PostureCalibrationRepository that DataModule builds over a PostureCalibrationDao;
 * Preconditions.checkNotNullFromProvides throws if DataModule returns null, and the private
 * constructor leaves only the static method.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao;
import com.valvivio.novuto.core.data.calibration.PostureCalibrationRepository;
import dagger.internal.Preconditions;

public final class DataModule_ProvidePostureCalibrationRepositoryFactory {
  private DataModule_ProvidePostureCalibrationRepositoryFactory() {
  }

  public static PostureCalibrationRepository providePostureCalibrationRepository(PostureCalibrationDao dao) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.providePostureCalibrationRepository(dao));
  }
}
