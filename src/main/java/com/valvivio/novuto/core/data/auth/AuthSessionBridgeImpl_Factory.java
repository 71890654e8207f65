/*
 * Assembles an AuthSessionBridgeImpl from six dependencies: the token holder, the auth data store,
 * an OkHttpClient, a backend URL string, a Json instance and a TokenSyncListener. get() resolves
 * every provider and forwards the values to newInstance in the same order the constructor takes
 * them.
 */
package com.valvivio.novuto.core.data.auth;

import okhttp3.OkHttpClient;

import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import app.net.TokenSyncListener;

public final class AuthSessionBridgeImpl_Factory implements Provider {
  private final Provider authDataStoreProvider;

  private final Provider authTokenHolderProvider;

  private final Provider backendUrlProvider;

  private final Provider jsonProvider;

  private final Provider okHttpClientProvider;

  private final Provider tokenSyncNotifierProvider;

  /**
   * create and newInstance follow this parameter order, not the order in which the fields are
   * declared. Every parameter is a raw Provider, so passing two in swapped positions compiles and
   * only fails when get() casts.
   */
  public AuthSessionBridgeImpl_Factory(Provider authTokenHolderProvider,
      Provider authDataStoreProvider, Provider okHttpClientProvider, Provider backendUrlProvider,
      Provider jsonProvider, Provider tokenSyncNotifierProvider) {
    this.authTokenHolderProvider = authTokenHolderProvider;
    this.authDataStoreProvider = authDataStoreProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.backendUrlProvider = backendUrlProvider;
    this.jsonProvider = jsonProvider;
    this.tokenSyncNotifierProvider = tokenSyncNotifierProvider;
  }

  public static AuthSessionBridgeImpl_Factory create(Provider authTokenHolderProvider,
      Provider authDataStoreProvider, Provider okHttpClientProvider, Provider backendUrlProvider,
      Provider jsonProvider, Provider tokenSyncNotifierProvider) {
    return new AuthSessionBridgeImpl_Factory(authTokenHolderProvider, authDataStoreProvider, okHttpClientProvider, backendUrlProvider, jsonProvider, tokenSyncNotifierProvider );
  }

  public static AuthSessionBridgeImpl newInstance(AuthTokenHolder authTokenHolder,
      AuthDataStore authDataStore, OkHttpClient okHttpClient, String backendUrl, Json json,
      TokenSyncListener tokenSyncNotifier) {
    return new AuthSessionBridgeImpl(authTokenHolder, authDataStore, okHttpClient, backendUrl, json, tokenSyncNotifier);
  }

  @Override
  public AuthSessionBridgeImpl get() {
    // The backend URL is whatever String the provider yields, and nothing here checks it. A
    // provider that yields a non-String throws ClassCastException.
    return newInstance((AuthTokenHolder) authTokenHolderProvider.get(), (AuthDataStore) authDataStoreProvider.get(), (OkHttpClient) okHttpClientProvider.get(), (String) backendUrlProvider.get(), (Json) jsonProvider.get(), (TokenSyncListener) tokenSyncNotifierProvider.get() );
  }
}
