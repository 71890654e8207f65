package com.valvivio.novuto.core.data.auth;

import P3.c_2;

import api.AccountApi;

/**
 * Every get() builds a new AccountRepository from whatever the four providers return at that
 * moment; no instance is kept here.
 */
public final class AccountRepository_Factory implements c_2 {
  private final c_2 accountApiProvider;

  private final c_2 authDataStoreProvider;

  private final c_2 authTokenHolderProvider;

  private final c_2 jsonProvider;

  /**
   * Order is API, data store, token holder, json, matching create() and newInstance.
   */
  public AccountRepository_Factory(c_2 accountApiProvider, c_2 authDataStoreProvider,
      c_2 authTokenHolderProvider, c_2 jsonProvider) {
    this.accountApiProvider = accountApiProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.jsonProvider = jsonProvider;
  }

  public static AccountRepository_Factory create(c_2 accountApiProvider,
      c_2 authDataStoreProvider, c_2 authTokenHolderProvider, c_2 jsonProvider) {
    return new AccountRepository_Factory(accountApiProvider, authDataStoreProvider, authTokenHolderProvider, jsonProvider );
  }

  public static AccountRepository newInstance(AccountApi accountApi, AuthDataStore authDataStore,
      AuthTokenHolder authTokenHolder, F4.c_2 json) {
    return new AccountRepository(accountApi, authDataStore, authTokenHolder, json);
  }

  @Override
  public AccountRepository get() {
    return newInstance((AccountApi) accountApiProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (AuthTokenHolder) authTokenHolderProvider.get(), (F4.c_2) jsonProvider.get() );
  }
}
