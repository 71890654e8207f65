package com.valvivio.novuto.core.data.auth;

import P3.c_2;

import android.content.Context;

public final class AuthDataStore_Factory implements c_2 {
  private final c_2 authTokenHolderProvider;

  private final c_2 contextProvider;

  /**
   * Context comes first here even though the token holder field is declared first, so callers pass
   * context, then holder; get() keeps that order.
   */
  public AuthDataStore_Factory(c_2 contextProvider, c_2 authTokenHolderProvider) {
    this.contextProvider = contextProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
  }

  public static AuthDataStore_Factory create(c_2 contextProvider,
      c_2 authTokenHolderProvider) {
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
