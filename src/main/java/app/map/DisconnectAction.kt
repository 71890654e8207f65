package app.map

/** Outcome of a POI keyword search as PoiSearchService emits it: SuccessResult or FailureResult. */
sealed class DisconnectAction
