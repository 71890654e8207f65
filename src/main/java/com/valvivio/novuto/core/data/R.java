package com.valvivio.novuto.core.data;

public final class R {
    private R() {
    }
}
