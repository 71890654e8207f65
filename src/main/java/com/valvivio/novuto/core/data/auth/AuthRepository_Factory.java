/*
 * Produces an AuthRepository from the auth API, the auth data store, the auth token holder and
 * Json. It has the same shape as AccountRepository_Factory but takes AuthApi in place of
 * AccountApi.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import app.api.AuthApi;

public final class AuthRepository_Factory implements Provider {
  private final Provider authApiProvider;

  private final Provider authDataStoreProvider;

  private final Provider authTokenHolderProvider;

  private final Provider jsonProvider;

  /**
   * The providers are stored without being called, so none of them is resolved before the first
   * get().
   */
  public AuthRepository_Factory(Provider authApiProvider, Provider authDataStoreProvider,
      Provider authTokenHolderProvider, Provider jsonProvider) {
    this.authApiProvider = authApiProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.jsonProvider = jsonProvider;
  }

  public static AuthRepository_Factory create(Provider authApiProvider,
      Provider authDataStoreProvider, Provider authTokenHolderProvider, Provider jsonProvider) {
    return new AuthRepository_Factory(authApiProvider, authDataStoreProvider, authTokenHolderProvider, jsonProvider );
  }

  public static AuthRepository newInstance(AuthApi authApi, AuthDataStore authDataStore,
      AuthTokenHolder authTokenHolder, Json json) {
    return new AuthRepository(authApi, authDataStore, authTokenHolder, json);
  }

  @Override
  public AuthRepository get() {
    // Each call resolves all four providers again and builds a new repository. Whether the
    // dependencies themselves are shared depends on what those providers return.
    return newInstance((AuthApi) authApiProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (AuthTokenHolder) authTokenHolderProvider.get(), (Json) jsonProvider.get() );
  }
}
