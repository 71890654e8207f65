package app.ride4

/**
 * The stats panel's views are built by the system from layouts and code, outside Hilt, so they read
 * their collaborators here. The application installs them once at start-up.
 */
object RideStatsRuntime {
    @Volatile
    @JvmStatic
    var dependencies: RideStatsRuntimeDependencies? = null
}
