/*
 * Creates AuthSessionGate instances, which need no dependencies, and create() hands out one shared
 * factory.
 */
package com.valvivio.novuto.core.data.auth;

import dagger.internal.Provider;

public final class AuthSessionGate_Factory implements Provider {
  public AuthSessionGate_Factory() {
  }

  public static AuthSessionGate_Factory create() {
    // The shared factory is built when InstanceHolder is first loaded, but get() still returns a
    // new gate on each call.
    return InstanceHolder.INSTANCE;
  }

  public static AuthSessionGate newInstance() {
    return new AuthSessionGate();
  }

  @Override
  public AuthSessionGate get() {
    return newInstance();
  }

  public static final class InstanceHolder {
    static final AuthSessionGate_Factory INSTANCE = new AuthSessionGate_Factory();

    private InstanceHolder() {
    }
  }
}
