/*
 * Wires up an AccountRepository from four provided dependencies: the account API, the auth data
 * store, the auth token holder and a Json instance. get() resolves each provider and passes the
 * results to newInstance. Callers that already hold these objects can also use newInstance
 * directly.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import app.api.AccountApi;

public final class AccountRepository_Factory implements Provider {
  private final Provider accountApiProvider;

  private final Provider authDataStoreProvider;

  private final Provider authTokenHolderProvider;

  private final Provider jsonProvider;

  /**
   * The constructor takes the API, then the data store, the holder and Json, the same order as
   * newInstance, and create must be called in that order too. All four are the same raw Provider
   * type, so a swap compiles and only fails when get() casts.
   */
  public AccountRepository_Factory(Provider accountApiProvider, Provider authDataStoreProvider,
      Provider authTokenHolderProvider, Provider jsonProvider) {
    this.accountApiProvider = accountApiProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.jsonProvider = jsonProvider;
  }

  public static AccountRepository_Factory create(Provider accountApiProvider,
      Provider authDataStoreProvider, Provider authTokenHolderProvider, Provider jsonProvider) {
    return new AccountRepository_Factory(accountApiProvider, authDataStoreProvider, authTokenHolderProvider, jsonProvider );
  }

  public static AccountRepository newInstance(AccountApi accountApi, AuthDataStore authDataStore,
      AuthTokenHolder authTokenHolder, Json json) {
    return new AccountRepository(accountApi, authDataStore, authTokenHolder, json);
  }

  @Override
  public AccountRepository get() {
    return newInstance((AccountApi) accountApiProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (AuthTokenHolder) authTokenHolderProvider.get(), (Json) jsonProvider.get() );
  }
}
