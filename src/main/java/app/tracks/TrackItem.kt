package app.tracks

/**
 * What the riding screen's picker hands to onTrackSelected: the serial of a ride device (its BLE
 * name). The shell opens the device's page with it (NavActionLambda case 0, "/device/<sn>").
 */
typealias TrackItem = String
