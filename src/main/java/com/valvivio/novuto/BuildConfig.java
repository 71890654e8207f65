package com.valvivio.novuto;

/**
 * What the Android build would generate: the values the code reads. The WeChat app id is the
 * placeholder the other WeChat callers use; no real id is in the tree.
 */
public final class BuildConfig {
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Setting that points the app's backend calls at another server, such as the backend stand-in
     * on this machine: a base URL ending in a slash, e.g. http://localhost:8080/app/.
     */
    public static final String BACKEND_URL_PROPERTY = "novuto.backend.url";

    /**
     * Key of AMap's place search web service (read by reflection in PoiSearchService). No key is in
     * the tree: it comes from the setting novuto.amap.search.api.key, and blank means none.
     */
    public static String AMAP_SEARCH_API_KEY = System.getProperty("novuto.amap.search.api.key", "");

    private BuildConfig() {
    }

    /** Base URL of the app's REST API (Retrofit and the token refresh). */
    public static String apiBaseUrl() {
        return System.getProperty(BACKEND_URL_PROPERTY, "https://api.example/app/");
    }

    /** Base URL the H5 pages' native HTTP proxy sends their requests to. */
    public static String serviceBaseUrl() {
        return System.getProperty(BACKEND_URL_PROPERTY, "https://api.service.example/app/");
    }
}
