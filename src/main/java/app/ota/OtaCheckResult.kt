package app.ota

/**
 * Answer to H5's otaCheck: the device is up to date, or no package is available.
 */
sealed interface OtaCheckResult

data object OtaUpToDate : OtaCheckResult
