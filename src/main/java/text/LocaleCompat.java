/*
 * Static wrappers over ICU ULocale calls. Their Object parameters must be ULocale instances, or
 * the cast throws.
 */
package text;

import android.icu.util.ULocale;

import java.util.Locale;

public abstract class LocaleCompat {
  public static ULocale forLocale(Locale locale) {
    return ULocale.forLocale(locale);
  }

  public static String getScript2(Object locale) {
    return ((ULocale) locale).getScript();
  }

  public static ULocale addLikelySubtags(Object locale) {
    return ULocale.addLikelySubtags((ULocale) locale);
  }
}
