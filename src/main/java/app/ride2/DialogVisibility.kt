package app.ride2

/** Phase of the device reconnect overlay. */
sealed class DialogVisibility {
    /** No overlay: connected, or reconnecting is not wanted. */
    object Hidden : DialogVisibility()

    /** Attempts are running; the overlay shows the attempt count. */
    object Reconnecting : DialogVisibility()

    /** Every attempt failed; the overlay offers the failure resolution. */
    object Failed : DialogVisibility()
}

/** The reconnect presenter's name for the same phases. */
typealias BleReconnectPhase = DialogVisibility
