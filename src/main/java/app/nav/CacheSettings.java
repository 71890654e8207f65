/*
 * Holds one shared a_2 value, built once when the class loads from the ThemeSource singleton, a
 * fixed integer key and false.
 */
package app.nav;

import u0.a_2;

public abstract class CacheSettings
{
    public static final a_2 composable;

    static
    {
        ThemeSource theme = ThemeSource.INSTANCE;

        composable = new a_2(127448943, theme, false);
    }
}
