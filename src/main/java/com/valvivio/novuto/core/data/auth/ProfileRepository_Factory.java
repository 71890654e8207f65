/*
 * Builds a ProfileRepository from the profile API and a Json instance, and resolves both providers
 * each time get() runs.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

import kotlinx.serialization.json.Json;

import app.api.ProfileApi;

public final class ProfileRepository_Factory implements Provider {
  private final Provider jsonProvider;

  private final Provider profileApiProvider;

  /**
   * Unlike the account and auth repository factories, this one takes no data store or token
   * holder. Its constructor order is the API and then Json, matching newInstance.
   */
  public ProfileRepository_Factory(Provider profileApiProvider, Provider jsonProvider) {
    this.profileApiProvider = profileApiProvider;
    this.jsonProvider = jsonProvider;
  }

  public static ProfileRepository_Factory create(Provider profileApiProvider,
      Provider jsonProvider) {
    return new ProfileRepository_Factory(profileApiProvider, jsonProvider );
  }

  public static ProfileRepository newInstance(ProfileApi profileApi, Json json) {
    return new ProfileRepository(profileApi, json);
  }

  @Override
  public ProfileRepository get() {
    return newInstance((ProfileApi) profileApiProvider.get(), (Json) jsonProvider.get() );
  }
}
