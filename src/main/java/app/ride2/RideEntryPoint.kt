package app.ride2

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Installed in the singleton component, so lookups reach the application-wide graph. The finish
 * sync worker is built by WorkManager, not Hilt, and takes its syncer from here.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
public interface RideEntryPoint {
    fun rideFinishSyncer(): RideFinishSyncer
}
