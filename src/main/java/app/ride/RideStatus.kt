package app.ride

/** The riding screen's ride control state, under the name ReceiverRouter case 11 imports. */
typealias RideStatus = app.ride6.RideStatus
