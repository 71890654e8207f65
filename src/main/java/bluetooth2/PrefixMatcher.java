package bluetooth2;

import java.util.Collection;

public final class PrefixMatcher {

    /** Returns true when the name starts with one of the known device prefixes. */
    public static boolean matchesPrefix(final String name) {
        if (name == null) return false;
        final Iterable<String> prefixes = BluetoothConnection.devicePrefixes;
        // With no prefixes configured, no name can match, so a known-empty collection returns
        // false without looping.
        if (prefixes instanceof Collection && ((Collection<?>) prefixes).isEmpty()) {
            return false;
        }
        for (final String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
