package app.ride2

/** Whether the session took a location sample, and the session state after it. */
data class LocationSampleResult(
    val accepted: Boolean,
    val state: DeviceState,
)
