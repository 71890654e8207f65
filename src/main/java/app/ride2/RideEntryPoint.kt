package app.ride2

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Declares no members and is installed in the singleton component, so lookups reach the
 * application-wide graph.
 */
@EntryPoint
@InstallIn([SingletonComponent::class])
public interface RideEntryPoint
