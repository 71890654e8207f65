/*
 * Returns the AuthBridge that DataModule builds from an AuthSessionBridgeImpl, and
 * Preconditions.checkNotNullFromProvides throws if DataModule hands back null instead.
 */
package com.valvivio.novuto.core.data;

import app.net.AuthBridge;
import com.valvivio.novuto.core.data.auth.AuthSessionBridgeImpl;
import dagger.internal.Preconditions;

public final class DataModule_ProvideAuthSessionBridgeFactory {
  private DataModule_ProvideAuthSessionBridgeFactory() {
  }

  public static AuthBridge provideAuthSessionBridge(AuthSessionBridgeImpl impl) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideAuthSessionBridge(impl));
  }
}
