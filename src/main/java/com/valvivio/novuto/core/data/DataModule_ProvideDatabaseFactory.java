/*
 * Returns the NovutoDatabase that DataModule builds for a Context, failing through
 * checkNotNullFromProvides on a null result.
 */
package com.valvivio.novuto.core.data;

import android.content.Context;
import dagger.internal.Preconditions;

public final class DataModule_ProvideDatabaseFactory {
  private DataModule_ProvideDatabaseFactory() {
  }

  public static NovutoDatabase provideDatabase(Context ctx) {
    return Preconditions.checkNotNullFromProvides(DataModule.INSTANCE.provideDatabase(ctx));
  }
}
