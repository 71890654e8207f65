package app.webbridge;

import android.net.Uri;

import app.ride.MapperLambda;
import kotlin.jvm.functions.Function1;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

/**
 * Derives a `scheme://host[:port]` origin from an http(s) URL, or
 * `"file"` for file URLs. Returns null for a null or empty URL and for
 * a missing or unsupported scheme.
 */
public abstract class UrlOrigin {
    /** The bridge's JSON: defaults are encoded (MapperLambda kind 28). */
    @SuppressWarnings("unchecked")
    public static final Json json = JsonKt.Json(Json.Default, (Function1) new MapperLambda(28));

    public static final String originOf(String str) {
        if (str == null || str.length() == 0) {
            return null;
        }
        Uri uri = Uri.parse(str);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        // equals() still guards each hash case, and the match is case-sensitive, so a scheme like
        // "HTTP" yields null.
        int iHashCode = scheme.hashCode();
        if (iHashCode == 3143036) {
            if (scheme.equals("file")) {
                // Every file URL shares the single origin "file", whatever its path.
                return "file";
            }
            return null;
        }
        if (iHashCode == 3213448) {
            if (scheme.equals("http")) {
                int port = uri.getPort();
                return port > 0 ? uri.getScheme() + "://" + uri.getHost() + ":" + port : uri.getScheme() + "://" + uri.getHost();
            }
            return null;
        }
        if (iHashCode != 99617003) {
            return null;
        }
        if (scheme.equals("https")) {
            int port2 = uri.getPort();
            return port2 > 0 ? uri.getScheme() + "://" + uri.getHost() + ":" + port2 : uri.getScheme() + "://" + uri.getHost();
        }
        return null;
    }
}
