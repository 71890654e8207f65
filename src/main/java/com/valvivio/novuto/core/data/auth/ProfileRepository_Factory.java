package com.valvivio.novuto.core.data.auth;

import P3.c_2;

import api.ProfileApi;

public final class ProfileRepository_Factory implements c_2 {
  private final c_2 jsonProvider;

  private final c_2 profileApiProvider;

  /**
   * Needs only the profile API and json; unlike the other auth repositories it takes no token
   * holder or data store.
   */
  public ProfileRepository_Factory(c_2 profileApiProvider, c_2 jsonProvider) {
    this.profileApiProvider = profileApiProvider;
    this.jsonProvider = jsonProvider;
  }

  public static ProfileRepository_Factory create(c_2 profileApiProvider,
      c_2 jsonProvider) {
    return new ProfileRepository_Factory(profileApiProvider, jsonProvider );
  }

  public static ProfileRepository newInstance(ProfileApi profileApi, F4.c_2 json) {
    return new ProfileRepository(profileApi, json);
  }

  @Override
  public ProfileRepository get() {
    return newInstance((ProfileApi) profileApiProvider.get(), (F4.c_2) jsonProvider.get() );
  }
}
