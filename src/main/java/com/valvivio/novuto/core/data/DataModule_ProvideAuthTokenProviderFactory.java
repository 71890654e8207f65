/*
 * Returns the ErrorContextProvider that DataModule builds from an AuthTokenHolder;
 * Preconditions.checkNotNullFromProvides throws if DataModule returns null, and the private
 * constructor stops instantiation.
 */
package com.valvivio.novuto.core.data;

import app.net.ErrorContextProvider;
import com.valvivio.novuto.core.data.auth.AuthTokenHolder;
import dagger.internal.Preconditions;

public final class DataModule_ProvideAuthTokenProviderFactory {
  private DataModule_ProvideAuthTokenProviderFactory() {
  }

  public static ErrorContextProvider provideAuthTokenProvider(AuthTokenHolder holder) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideAuthTokenProvider(holder));
  }
}
