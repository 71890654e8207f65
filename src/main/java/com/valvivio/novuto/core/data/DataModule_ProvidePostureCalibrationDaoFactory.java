/*
 * Returns the PostureCalibrationDao that DataModule gives for a NovutoDatabase, throwing through
 * checkNotNullFromProvides if DataModule returns null.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.calibration.PostureCalibrationDao;
import dagger.internal.Preconditions;

public final class DataModule_ProvidePostureCalibrationDaoFactory {
  private DataModule_ProvidePostureCalibrationDaoFactory() {
  }

  public static PostureCalibrationDao providePostureCalibrationDao(NovutoDatabase db) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.providePostureCalibrationDao(db));
  }
}
