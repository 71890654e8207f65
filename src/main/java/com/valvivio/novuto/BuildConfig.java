package com.valvivio.novuto;

/**
 * What the Android build would generate: the values the code reads. The WeChat app id is the
 * placeholder the other WeChat callers use; no real id is in the tree.
 */
public final class BuildConfig {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private BuildConfig() {
    }
}
