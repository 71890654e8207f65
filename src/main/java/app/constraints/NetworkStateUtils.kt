/*
 * Converts the connectivity manager's active network into a NetworkState with connected,
 * validated, metered and not-roaming flags.
 */
package app.constraints

import logging.Logger
import compat.ConnectivityCompat
import compat.NetworkCompat
import android.net.ConnectivityManager
import constraints.NetworkState

object NetworkStateUtils {
    val TAG: String = Logger.tagWithPrefix("NetworkStateTracker")

    fun getActiveNetworkState(manager: ConnectivityManager): NetworkState {
        val networkInfo = manager.activeNetworkInfo
        // With no active network info, connected is false and not-roaming is also reported as
        // false.
        val connected = networkInfo != null && networkInfo.isConnected
        val validated: Boolean
        // The capabilities lookup can throw SecurityException. On that failure the state is still
        // built, with validated false, so callers get a result instead of an exception.
        try {
            val network = NetworkCompat.getActiveNetworkCompat(manager)
            val networkCapabilities = ConnectivityCompat.getNetworkCapabilitiesCompat(manager, network)
            // 16 is NetworkCapabilities.NET_CAPABILITY_VALIDATED
            validated = networkCapabilities != null && ConnectivityCompat.hasCapabilityCompat(networkCapabilities, 16)
        } catch (securityException: SecurityException) {
            Logger.get().error(TAG, "Unable to validate active network", securityException)
            return NetworkState(
                connected,
                false,
                manager.isActiveNetworkMetered,
                if (networkInfo != null) !networkInfo.isRoaming else false
            )
        }
        return NetworkState(
            connected,
            validated,
            manager.isActiveNetworkMetered,
            if (networkInfo != null) !networkInfo.isRoaming else false
        )
    }
}
