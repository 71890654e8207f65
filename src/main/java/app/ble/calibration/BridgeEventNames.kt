package app.ble.calibration

/** The page's event for each connection state of the device (WatchConnectionRoutine). */
const val JSON_DEVICE_CONNECTION_EVENT = "ble.connectionStateChanged"

/** The page's event for each OTA state (CollectStateChanges). */
const val JSON_OTA_UPGRADE_EVENT = "ble.otaStateChanged"
