package ble

/** The BLE transport a connect session watches (app.ride3.ConnectSession). */
typealias BaseBleService = app.ride3.Connection
