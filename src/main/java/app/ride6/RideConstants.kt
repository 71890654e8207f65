package app.ride6

/**
 * Constants of the riding screen. DrawerStateHandler's tap case reads [stateCode] and stores false
 * whatever it holds; nothing else reads it.
 */
object RideConstants {
    val stateCode: Int = 0
}
