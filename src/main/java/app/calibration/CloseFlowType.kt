package app.calibration

import app.ride3.ConnectionTrigger

/** Why the calibration screen closes the device's connection, with the disconnect reason it logs. */
enum class CloseFlowType(val trigger: ConnectionTrigger) {
    /** The rider gives the bound device up to scan and bind one again. */
    DIS_BIND_DEVICE(ConnectionTrigger.DEVICE_BIND_CHOICE),
}
