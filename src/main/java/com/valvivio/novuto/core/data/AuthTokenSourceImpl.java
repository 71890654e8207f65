/*
 * Supplies the current access token to network code by reading it from the AuthTokenHolder through
 * DataModule.accessTokenOf.
 */
package com.valvivio.novuto.core.data;

import com.valvivio.novuto.core.data.auth.AuthTokenHolder;

import app.net.ErrorContextProvider;

// Auth token source backed by the shared AuthTokenHolder.
public final class AuthTokenSourceImpl implements ErrorContextProvider {
    public final AuthTokenHolder tokenHolder;

    public AuthTokenSourceImpl(AuthTokenHolder authTokenHolder) {
        this.tokenHolder = authTokenHolder;
    }

    @Override
    public String currentAccessToken() {
        // The class keeps no copy of the token, so each call delegates again and sees whatever the
        // holder holds at that moment.
        return DataModule.accessTokenOf(tokenHolder);
    }
}
