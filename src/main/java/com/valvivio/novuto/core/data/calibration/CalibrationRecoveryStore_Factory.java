package com.valvivio.novuto.core.data.calibration;

import P3.c_2;

import android.content.Context;

public final class CalibrationRecoveryStore_Factory implements c_2 {
  private final c_2 contextProvider;

  public CalibrationRecoveryStore_Factory(c_2 contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CalibrationRecoveryStore_Factory create(c_2 contextProvider) {
    return new CalibrationRecoveryStore_Factory(contextProvider);
  }

  public static CalibrationRecoveryStore newInstance(Context context) {
    return new CalibrationRecoveryStore(context);
  }

  @Override
  public CalibrationRecoveryStore get() {
    // The context is fetched and cast on each call, and a new store is created every time; none is
    // cached.
    return newInstance((Context) contextProvider.get());
  }
}
