/*
 * Constructs an AuthDataStore from an Android Context and the AuthTokenHolder, each taken from its
 * Dagger provider when get() runs.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

import android.content.Context;

public final class AuthDataStore_Factory implements Provider {
  private final Provider authTokenHolderProvider;

  private final Provider contextProvider;

  /**
   * The context provider comes first in the constructor even though the holder's field is declared
   * first. Callers of create only need to follow the parameter order.
   */
  public AuthDataStore_Factory(Provider contextProvider, Provider authTokenHolderProvider) {
    this.contextProvider = contextProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
  }

  public static AuthDataStore_Factory create(Provider contextProvider,
      Provider authTokenHolderProvider) {
    return new AuthDataStore_Factory(contextProvider, authTokenHolderProvider );
  }

  public static AuthDataStore newInstance(Context context, AuthTokenHolder holder) {
    return new AuthDataStore(context, holder);
  }

  @Override
  public AuthDataStore get() {
    return newInstance((Context) contextProvider.get(), (AuthTokenHolder) authTokenHolderProvider.get() );
  }
}
