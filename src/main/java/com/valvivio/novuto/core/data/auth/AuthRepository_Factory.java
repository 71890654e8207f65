package com.valvivio.novuto.core.data.auth;

import P3.c_2;

import api.AuthApi;

/**
 * Every get() constructs a new AuthRepository; this class keeps no instance.
 */
public final class AuthRepository_Factory implements c_2 {
  private final c_2 authApiProvider;

  private final c_2 authDataStoreProvider;

  private final c_2 authTokenHolderProvider;

  private final c_2 jsonProvider;

  public AuthRepository_Factory(c_2 authApiProvider, c_2 authDataStoreProvider,
      c_2 authTokenHolderProvider, c_2 jsonProvider) {
    this.authApiProvider = authApiProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.jsonProvider = jsonProvider;
  }

  public static AuthRepository_Factory create(c_2 authApiProvider,
      c_2 authDataStoreProvider, c_2 authTokenHolderProvider, c_2 jsonProvider) {
    return new AuthRepository_Factory(authApiProvider, authDataStoreProvider, authTokenHolderProvider, jsonProvider );
  }

  public static AuthRepository newInstance(AuthApi authApi, AuthDataStore authDataStore,
      AuthTokenHolder authTokenHolder, F4.c_2 json) {
    return new AuthRepository(authApi, authDataStore, authTokenHolder, json);
  }

  @Override
  public AuthRepository get() {
    // All four providers are resolved on each call, in the order API, data store, token holder,
    // json.
    return newInstance((AuthApi) authApiProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (AuthTokenHolder) authTokenHolderProvider.get(), (F4.c_2) jsonProvider.get() );
  }
}
