package com.valvivio.novuto.core.data.auth;

import O4.w;

import P3.c_2;

import app.net.TokenSyncListener;

/**
 * Every get() builds a new AuthSessionBridgeImpl; whether its token holder and data store are the
 * ones AuthRepository sees depends on what those providers hand out.
 */
public final class AuthSessionBridgeImpl_Factory implements c_2 {
  private final c_2 authDataStoreProvider;

  private final c_2 authTokenHolderProvider;

  private final c_2 backendUrlProvider;

  private final c_2 jsonProvider;

  private final c_2 okHttpClientProvider;

  private final c_2 tokenSyncNotifierProvider;

  /**
   * Token holder comes first here, unlike the field order; create() and newInstance take the same
   * order.
   */
  public AuthSessionBridgeImpl_Factory(c_2 authTokenHolderProvider,
      c_2 authDataStoreProvider, c_2 okHttpClientProvider, c_2 backendUrlProvider,
      c_2 jsonProvider, c_2 tokenSyncNotifierProvider) {
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.backendUrlProvider = backendUrlProvider;
    this.jsonProvider = jsonProvider;
    this.tokenSyncNotifierProvider = tokenSyncNotifierProvider;
  }

  public static AuthSessionBridgeImpl_Factory create(c_2 authTokenHolderProvider,
      c_2 authDataStoreProvider, c_2 okHttpClientProvider, c_2 backendUrlProvider,
      c_2 jsonProvider, c_2 tokenSyncNotifierProvider) {
    return new AuthSessionBridgeImpl_Factory(authTokenHolderProvider, authDataStoreProvider, okHttpClientProvider, backendUrlProvider, jsonProvider, tokenSyncNotifierProvider );
  }

  public static AuthSessionBridgeImpl newInstance(AuthTokenHolder authTokenHolder,
      AuthDataStore authDataStore, w okHttpClient, String backendUrl, F4.c_2 json,
      TokenSyncListener tokenSyncNotifier) {
    return new AuthSessionBridgeImpl(authTokenHolder, authDataStore, okHttpClient, backendUrl, json, tokenSyncNotifier);
  }

  @Override
  public AuthSessionBridgeImpl get() {
    // backendUrlProvider must yield a String; any other type fails the cast with
    // ClassCastException.
    return newInstance((AuthTokenHolder) authTokenHolderProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (w) okHttpClientProvider.get(), (String) backendUrlProvider.get(), (F4.c_2) jsonProvider.get(), (TokenSyncListener) tokenSyncNotifierProvider.get() );
  }
}
