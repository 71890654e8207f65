/*
 * Creates a CalibrationRecoveryStore from an Android Context obtained through a Dagger provider.
 * The context is looked up only when get() is called, not when the factory is built.
 */
package com.valvivio.novuto.core.data.calibration;

import dagger.internal.Provider;

import android.content.Context;

public final class CalibrationRecoveryStore_Factory implements Provider {
  private final Provider contextProvider;

  public CalibrationRecoveryStore_Factory(Provider contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CalibrationRecoveryStore_Factory create(Provider contextProvider) {
    return new CalibrationRecoveryStore_Factory(contextProvider);
  }

  public static CalibrationRecoveryStore newInstance(Context context) {
    return new CalibrationRecoveryStore(context);
  }

  @Override
  public CalibrationRecoveryStore get() {
    // Each call builds a new store around the Context the provider returns at that moment.
    return newInstance((Context) contextProvider.get());
  }
}
