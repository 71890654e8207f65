/*
 * Answers web-bridge requests by action name. Each action maps to a BridgeResult with a numeric
 * code, a message and optional JSON data. Locale actions read the stored setting through
 * SharedUtils and write a new one through setLocaleForCompat. Location, microphone and settings
 * actions delegate to the optional suspend lambdas given at construction. When a lambda is null,
 * its action answers as denied or unavailable rather than failing. Codes are 0 for success, 101
 * for an unknown action, 102 for a missing locale, 403 for denied or not ready, 500 for a launch
 * failure and 503 for no location.
 */
package app.bridge2

import android.content.Context
import android.content.Intent
import android.app.LocaleManager
import android.os.Build
import android.os.LocaleList
import app.support.SharedUtils
import app.webbridge.BridgeHandler
import com.valvivio.novuto.core.bridge.BridgeResult
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import language.AppLanguage as LocaleTag
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LocationBridgeHandler(
    private val version: String?,
    private val appContext: Context,
    private val locationStateProvider: (() -> LocationState)?,
    private val locationPermissionRequester: (suspend () -> Boolean)?,
    private val locationEnabler: (suspend (openSettingsIfDisabled: Boolean, showGuideDialog: Boolean) -> LocationState)?,
    private val currentLocationFetcher: (suspend () -> LocationPayload?)?,
    private val micPermissionRequester: (suspend () -> Boolean)?,
) : BridgeHandler {

    /**
     * Dispatches on the exact, case-sensitive action string; payload is read only by setLocale and
     * ensureLocationReady, and any unmatched action yields code 101.
     */
    override suspend fun handle(action: String, payload: String): BridgeResult =
        when (action) {
            "getInfo" -> BridgeResult(
                code = 0,
                data = buildJsonObject {
                    // A null version is written as a JSON null, not omitted.
                    put("version", version)
                    put("platform", "android")
                },
                msg = "ok",
            )

            "getLocale" -> {
                val setting = SharedUtils.getAppLocaleSetting(appContext)
                // An empty stored tag is reported as "system", the same spelling setLocale returns
                // for the device default.
                val tag = if (setting.tag.isEmpty()) "system" else setting.tag
                BridgeResult(
                    code = 0,
                    data = buildJsonObject {
                        put("locale", tag)
                        put("h5Lang", SharedUtils.getAppLanguage(appContext))
                    },
                    msg = "ok",
                )
            }

            "setLocale" -> {
                // Accepts a JSON string literal such as "fr" or an object, where locale wins over
                // lang; unquoted text, malformed JSON, arrays, JSON null and a blank payload all
                // leave locale null.
                val locale = payload.takeIf { it.isNotBlank() }?.let { raw ->
                    runCatching {
                        when (val parsed = Json.parseToJsonElement(raw)) {
                            is kotlinx.serialization.json.JsonPrimitive -> parsed.contentOrNull
                            is JsonObject -> parsed["locale"]?.jsonPrimitive?.contentOrNull
                                ?: parsed["lang"]?.jsonPrimitive?.contentOrNull

                            else -> null
                        }
                    }.getOrNull()
                }
                if (locale == null) {
                    BridgeResult(code = 102, msg = "missing locale")
                } else {
                    // Only "system" is matched case-insensitively; the aliases need exact case
                    // after trimming, e.g. " en-GB " becomes EN, while "EN" falls through to
                    // LocaleTag.fromTag with the original untrimmed text.
                    val localeTag = when (locale.lowercase()) {
                        "system", "" -> LocaleTag.SYSTEM
                        else -> when (locale.trim()) {
                            "en", "en-US", "en-GB" -> LocaleTag.EN
                            "zh", "zh-CN" -> LocaleTag.ZH_CN
                            else -> LocaleTag.fromTag(locale)
                        }
                    }
                    // Nothing is returned to check, so any parsed locale string ends in code 0.
                    setLocaleForCompat(localeTag)
                    BridgeResult(
                        code = 0,
                        data = buildJsonObject {
                            // Echoes the resolved tag rather than the requested text, so an alias
                            // such as "en-GB" comes back as EN's tag.
                            put("locale", localeTag.tag.ifEmpty { "system" })
                            put("h5Lang", SharedUtils.getAppLanguage(appContext))
                        },
                        msg = "ok",
                    )
                }
            }

            "checkLocationAvailable" -> {
                // Without a provider the state is built from two false values, which
                // toBridgeResult reports as code 403.
                val state = locationStateProvider?.invoke() ?: LocationState(false, false)
                state.toBridgeResult()
            }

            "ensureLocationPermission" -> {
                // A missing requester counts as denied and gives 403.
                val granted = locationPermissionRequester?.invoke() ?: false
                BridgeResult(
                    code = if (granted) 0 else 403,
                    msg = if (granted) "ok" else "location permission denied",
                    data = buildJsonObject { put("granted", granted) },
                )
            }

            "openBluetoothSettings" -> try {
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                // context; any launch error becomes code 500 with the exception message.
                appContext.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                BridgeResult(code = 0, msg = "ok")
            } catch (e: Throwable) {
                BridgeResult(code = 500, msg = e.message ?: "open bluetooth settings failed")
            }

            "ensureLocationReady" -> {
                // Each flag defaults to true when the payload is blank, is not a JSON object,
                // lacks the key or holds a non-boolean, e.g. {"showGuideDialog":false} gives
                // switchSettings true and showGuideDialog false; the payload is parsed once per
                // flag.
                val switchSettings = payload.ifBlank { null }?.let { raw ->
                    runCatching {
                        val root = Json.parseToJsonElement(raw) as? JsonObject
                        root?.get("openSettingsIfDisabled")?.jsonPrimitive?.booleanOrNull
                    }.getOrNull()
                } ?: true
                val showGuideDialog = payload.ifBlank { null }?.let { raw ->
                    runCatching {
                        val root = Json.parseToJsonElement(raw) as? JsonObject
                        root?.get("showGuideDialog")?.jsonPrimitive?.booleanOrNull
                    }.getOrNull()
                } ?: true
                // A missing enabler yields the not-ready state and therefore code 403.
                val state = locationEnabler?.invoke(switchSettings, showGuideDialog) ?: LocationState(false, false)
                state.toBridgeResult()
            }

            "getCurrentLocation" -> {
                // A null fetcher and a null fix both produce code 503.
                val location = currentLocationFetcher?.invoke()
                if (location == null) {
                    BridgeResult(code = 503, msg = "current location unavailable")
                } else {
                    BridgeResult(
                        code = 0,
                        data = buildJsonObject {
                            put("lat", location.lat)
                            put("lng", location.lng)
                            // An unknown accuracy leaves the key out of the data instead of
                            // writing null.
                            location.accuracyMeters?.let { put("accuracyMeters", it) }
                        },
                        msg = "ok",
                    )
                }
            }

            "ensureMicPermission" -> {
                // Follows the same pattern as ensureLocationPermission, with its own denial
                // message.
                val granted = micPermissionRequester?.invoke() ?: false
                BridgeResult(
                    code = if (granted) 0 else 403,
                    msg = if (granted) "ok" else "microphone permission denied",
                    data = buildJsonObject { put("granted", granted) },
                )
            }

            else -> BridgeResult(code = 101, msg = "action not found")
        }

    /**
     * SYSTEM becomes an empty locale list, which clears any per-app choice so the device language
     * applies; any other value becomes a list holding its single tag.
     */
    private fun setLocaleForCompat(localeTag: LocaleTag) {
        val target = when (localeTag) {
            LocaleTag.SYSTEM -> LocaleListCompat.getEmptyLocaleList()
            else -> LocaleListCompat.forLanguageTags(localeTag.tag)
        }
        // AppCompat stores the requested locales and applies them to every live activity. From API
        // 33 (Tiramisu) up the system LocaleManager holds them; AppCompat reaches it only through a
        // live AppCompat activity, which the shell is not, so they go to it with the app's context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Converts the AppCompat list to a platform LocaleList by way of its tag string.
            appContext.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.forLanguageTags(target.toLanguageTags())
        } else {
            AppCompatDelegate.setApplicationLocales(target)
        }
    }

    /**
     * In msg a denied permission takes precedence over a disabled service, e.g. permission false
     * and service off reports "location permission denied"; granted copies ready so callers can
     * read the same key that the permission actions return.
     */
    private fun LocationState.toBridgeResult(): BridgeResult {
        val ready = isReady
        return BridgeResult(
            code = if (ready) 0 else 403,
            msg = when {
                ready -> "ok"
                !permissionGranted -> "location permission denied"
                else -> "location service disabled"
            },
            data = buildJsonObject {
                put("ready", ready)
                put("permissionGranted", permissionGranted)
                put("locationEnabled", locationEnabled)
                put("granted", ready)
            },
        )
    }
}
