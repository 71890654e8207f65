/*
 * Static helpers grouped in one companion object: haversine distance, app-language resolution from
 * the per-app locale setting, unsigned 64-bit conversions, packing two ints or floats into one
 * Long, level-gated logging, screen density rescaling, byte-range checks and OTA log-line
 * formatting with credential masking. Every log helper goes through isLoggable, so the mutable
 * logLevel threshold governs all of them at once. getAppLanguage builds on getAppLocaleSetting,
 * and adjustDensity delegates to adjustResourcesDensity.
 */
package app.support

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.InputFilter
import android.util.Log
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.LocaleManagerCompat
import androidx.core.os.ConfigurationCompat
import language.AppLanguage
import kotlin.math.roundToInt

// Masks credential-like query parameters before they end up in the log line.
private val redirectCredentialRegex = Pattern.compile("(?i)([?&](?:token|signature|sign|authorization|access_token)=)[^&\\s\"]*")

abstract class SharedUtils {

    abstract fun onFlagChanged(value: Boolean)

    abstract fun onModeChanged(value: Boolean)

    abstract fun wrapFilters(filters: Array<InputFilter>): Array<InputFilter>

    companion object {

        const val INITIAL_STATE: Int = 0

        const val INITIAL_OFFSET: Int = 0

        const val INITIAL_INDEX: Int = 0

        @JvmField
        val DEFAULT_FLAGS: Int = 66305

        const val INITIAL_MODE: Int = 0

        @JvmField
        var logLevel: Int = 3

        /** Haversine distance in meters between two latitude/longitude points given in degrees. */
        @JvmStatic
        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val half = 2.0
            // Half of the latitude difference, in radians.
            val halfLat = (lat2 - lat1) * 3.141592653589793 / 180.0 / half
            val sinLat = Math.sin(halfLat)
            val latTerm = Math.sin(halfLat) * sinLat
            val cosLat1 = Math.cos(lat1 * 3.141592653589793 / 180.0)
            val cosProduct = Math.cos(lat2 * 3.141592653589793 / 180.0) * cosLat1
            val halfLon = (lon2 - lon1) * 3.141592653589793 / 180.0 / half
            val lonTerm = Math.sin(halfLon) * cosProduct
            // Haversine term a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2); the result is
            // 2·atan2(√a, √(1−a))·R. Example: one degree of longitude on the equator gives about
            // 111195 m.
            val chord = Math.sin(halfLon) * lonTerm + latTerm
            // 6.371E06 is the earth radius in meters
            return Math.atan2(Math.sqrt(chord), Math.sqrt(1 - chord)) * half * 6.371E06
        }

        @JvmStatic
        fun isLoggable(level: Int, tag: String): Boolean {
            // A message is logged if it meets the app's own threshold or if the system enables the
            // tag at that level.
            return logLevel <= level || Log.isLoggable(tag, level)
        }

        @JvmStatic
        fun getAppLanguage(context: Context): String {
            val ordinal = getAppLocaleSetting(context).ordinal
            var language: String? = null
            val chinese = "zh-CN"
            // Ordinal 0 yields null, which means follow the device locale; any other ordinal
            // throws.
            val selected: String? =
                when (ordinal) {
                    0 -> null
                    1 -> "zh-CN"
                    2 -> "en"
                    else -> throw NoWhenBranchMatchedException()
                }
            if (selected != null) {
                return selected
            }
            val locale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
            if (locale != null) {
                language = locale.language
            }
            // Chinese only when the device language is "zh". A missing locale or any other
            // language falls back to "en".
            return if (!(language ?: "").equals("zh", ignoreCase = true)) "en" else chinese
        }

        @JvmStatic
        fun intPairToFloatPair(value: Long): Long {
            // Converts numerically rather than by raw bits: the high half becomes the first float
            // and the low half the second. Example: packInts(3, -1) becomes the floats 3.0 and
            // -1.0, packed again by packFloats.
            return packFloats((value shr 32).toInt().toFloat(), (value and 0xffffffffL).toInt().toFloat())
        }

        /** Converts an unsigned 64-bit value to a double. */
        @JvmStatic
        fun unsignedToDouble(value: Long): Double {
            // The top 53 bits convert exactly, ×2048 restores their weight, and the low 11 bits
            // are added. So -1L becomes about 1.8446744073709552E19 instead of -1.0.
            return (value ushr 11).toDouble() * 2048 + (value and 0x7ffL).toDouble()
        }

        /** Formats [value] as an unsigned 64-bit number in the given [radix]. */
        @JvmStatic
        fun unsignedToString(radix: Int, value: Long): String {
            if (value >= 0L) {
                return value.toString(radix)
            }
            val divisor = radix.toLong()
            // Halving with ushr makes the value non-negative, so the signed division works; the
            // doubled quotient is at most one short. Example for -1L in radix 10: quotient
            // 1844674407370955160, remainder 15, corrected to 1844674407370955161 and 5, giving
            // "18446744073709551615".
            var quotient = (value ushr 1) / divisor shl 1
            var remainder = value - quotient * divisor
            if (remainder >= divisor) {
                remainder -= divisor
                quotient += 1L
            }
            val high = quotient.toString(radix)
            val low = remainder.toString(radix)
            // The remainder is always below the radix, so it contributes exactly one digit.
            return high + low
        }

        @JvmStatic
        fun logWarning(tag: String, msg: String) {
            if (isLoggable(Log.WARN, tag)) {
                Log.w(tag, msg)
            }
        }

        @JvmStatic
        fun logWarningWithCause(tag: String, msg: String, tr: Throwable) {
            if (isLoggable(Log.WARN, tag)) {
                Log.w(tag, msg, tr)
            }
        }

        @JvmStatic
        fun packInts(val1: Int, val2: Int): Long {
            // Masking stops a negative val2 from sign-extending over val1's high bits. Example:
            // packInts(1, -1) = 0x00000001FFFFFFFF.
            return (val2.toLong() and 0xffffffffL) or (val1.toLong() shl 32)
        }

        @JvmStatic
        fun packFloats(val1: Float, val2: Float): Long {
            val high = val1.toRawBits().toLong()
            // Stores the raw IEEE-754 bits of each float, unlike the numeric conversion in
            // intPairToFloatPair.
            return (val2.toRawBits().toLong() and 0xffffffffL) or (high shl 32)
        }

        @JvmStatic
        fun adjustDensity(context: Context) {
            val resources = context.resources
            // Changes the DisplayMetrics of the context's resources in place.
            adjustResourcesDensity(resources)
        }

        /** Scales the density so that the screen width maps onto a 375dp design width (clamped to 320..430dp). */
        @JvmStatic
        fun adjustResourcesDensity(resources: Resources) {
            val systemMetrics = Resources.getSystem().displayMetrics
            // Skips the adjustment when the system reports a zero width or a non-positive density,
            // which avoids dividing by zero.
            if (systemMetrics.widthPixels > 0 && !(systemMetrics.density <= 0.0f)) {
                val widthPixels = resources.displayMetrics.widthPixels
                val width: Int? = if (widthPixels <= 0) null else widthPixels
                // Divides by the system density, not by the resources' own density, which an
                // earlier call may already have scaled. Example: 1080 px at 3.0 gives 360 dp,
                // scale 0.96, density 2.88 and densityDpi 461.
                val widthDp = (width ?: systemMetrics.widthPixels) / systemMetrics.density
                val scale =
                    if (Math.abs(widthDp) <= Float.MAX_VALUE && !(widthDp <= 0.0f)) {
                        widthDp.coerceIn(320.0f, 430.0f) / 375.0f
                    } else {
                        1.0f
                    }
                val density = systemMetrics.density * scale
                val metrics = resources.displayMetrics
                // When the density already matches, only scaledDensity is refreshed, so a changed
                // font scale still takes effect.
                if (Math.abs(metrics.density - density) < 0.001f) {
                    metrics.scaledDensity = density * resources.configuration.fontScale
                    return
                }
                metrics.density = density
                metrics.scaledDensity = resources.configuration.fontScale * density
                metrics.densityDpi = (160 * density).roundToInt()
            }
        }

        @JvmStatic
        fun arrayRangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
            // Does no range checks of its own: indexes outside either array throw. A byteCount of
            // zero returns true.
            for (index in 0 until byteCount) {
                if (a[index + aOffset] != b[index + bOffset]) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // OR-ing offset and byteCount tests both signs at once, and comparing against size -
            // offset avoids the overflow that offset + byteCount could cause.
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        fun logDebug(tag: String, msg: String) {
            if (isLoggable(Log.DEBUG, tag)) {
                Log.d(tag, msg)
            }
        }

        @JvmStatic
        fun logError(tag: String, msg: String) {
            if (isLoggable(Log.ERROR, tag)) {
                Log.e(tag, msg)
            }
        }

        @JvmStatic
        fun logErrorWithCause(tag: String, msg: String, tr: Throwable) {
            if (isLoggable(Log.ERROR, tag)) {
                Log.e(tag, msg, tr)
            }
        }

        @JvmStatic
        fun formatOtaLog(timestamp: Long, event: String, details: String): String {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps the digits ASCII.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            val timeText = fmt.format(Date(timestamp))
            // Keeps the parameter name and "=" but masks the value up to the next &, whitespace or
            // quote. Example: "?token=abc&x=1" becomes "?token=***&x=1".
            return "$timeText | OTA升级 | $event | ${redirectCredentialRegex.matcher(details).replaceAll("$1***")}"
        }

        @JvmStatic
        fun getAppLocaleSetting(context: Context): AppLanguage {
            // From API 33 up the app's locales are the system LocaleManager's (LocationBridgeHandler).
            val locales = if (Build.VERSION.SDK_INT >= 33) {
                LocaleManagerCompat.getApplicationLocales(context)
            } else {
                AppCompatDelegate.getApplicationLocales()
            }
            if (locales.isEmpty) {
                return AppLanguage.SYSTEM
            }
            val tags = locales.toLanguageTags()
            // Only the first tag of the comma-separated list is used.
            val firstTag = tags.substringBefore(',')
            return AppLanguage.fromTag(firstTag)
        }

    }
}
