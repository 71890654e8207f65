/*
 * Supplies AuthTokenHolder instances, which take no constructor arguments, through a single shared
 * factory object.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

public final class AuthTokenHolder_Factory implements Provider {
  public AuthTokenHolder_Factory() {
  }

  public static AuthTokenHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AuthTokenHolder newInstance() {
    return new AuthTokenHolder();
  }

  @Override
  public AuthTokenHolder get() {
    // Nothing is cached here: each get() constructs a separate AuthTokenHolder, so two calls never
    // return the same object.
    return newInstance();
  }

  public static final class InstanceHolder {
    static final AuthTokenHolder_Factory INSTANCE = new AuthTokenHolder_Factory();

    private InstanceHolder() {
    }
  }
}
