package app.ride2

/** Set by the first caller of RideSessionController.tryClaimOnce; guarded by its own monitor. */
class OnceFlag {
    var claimed: Boolean = false
}
