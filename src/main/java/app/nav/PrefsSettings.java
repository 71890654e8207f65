/*
 * Holds one shared a_2 value, built once when the class loads from the LocaleSource singleton, a
 * fixed integer key and false.
 */
package app.nav;

import u0.a_2;

public abstract class PrefsSettings
{
    public static final a_2 composable;

    static
    {
        LocaleSource locale = LocaleSource.INSTANCE;

        composable = new a_2(-1092249270, locale, false);
    }
}
