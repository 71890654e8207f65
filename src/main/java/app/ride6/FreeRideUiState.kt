/*
 * Holds every flag and value the free-ride screen renders, including an optional route-ride state,
 * as one immutable snapshot. Derived getters re-expose fields under the names the riding screen
 * reads, and one of them merges two retry flags. The companion copy lets Java callers build a
 * changed state from a bitmask that says which fields to keep from an existing state. The four
 * defaulted fields are outside that mask and always carry over from the existing state.
 */
package app.ride6

/** 自由骑行页面唯一状态源（含路线骑行状态） */
data class FreeRideUiState(
    val stats: FreeRideSnapshot,
    val error: String?,
    val saved: Boolean,
    val control: RideStatus,
    val finishRetryPending: Boolean,
    val localSaveRetryPending: Boolean,
    val recoveryPending: Boolean,
    val stopUploadFlushedChunkCount: Int,
    val stopUploadTotalChunkCount: Int,
    val postureCalibrationChoiceRequired: Boolean,
    val installationCalibrationChoiceRequired: Boolean,
    val postureCalibrationCountdownRequired: Boolean,
    val postureCalibrationGuideRequired: Boolean,
    val postureCalibrationSuccessRequired: Boolean,
    val postureCalibrationRequired: Boolean,
    val deviceAttachChoiceRequired: Boolean,
    val connectionRequiredForCalibration: Boolean,
    val unfinishedRideChoiceRequired: Boolean,
    val restoringPreviousRide: Boolean,
    val endingPreviousRide: Boolean,
    val openRecoveredRideScreen: Boolean,
    val routeRide: RouteRideUiState?,
    val routeJoinChoiceRequired: Boolean,
    /** The login session is to be refreshed before the finished ride is synced (SessionViewModel). */
    val sessionRefreshNeeded: Boolean = false,
    /** The login session could not be refreshed: the session-expired dialog shows. */
    val showSessionDialog: Boolean = false,
    /** The bound device needs its vehicle setup before it can ride along (checkVehicleSetup). */
    val showSetupDialog: Boolean = false,
    /** The map's tool column is open (the calibration entry closes it). */
    val isMapToolbarExpanded: Boolean = false,
) {
    // The riding screen reads the state under these names.
    val keepScreenOn: Boolean get() = RideUiUtils.isRideInProgress(control)
    /**
     * The toast text is the error itself, so a null error means no toast.
     */
    val toastMessage: String? get() = error
    /**
     * navigation and guidance both return the same routeRide object, so they are null together
     * whenever routeRide is null.
     */
    val navigation: RouteRideUiState? get() = routeRide
    val guidance: RouteRideUiState? get() = routeRide
    val status: RideStatus get() = control
    /**
     * hasRoute is true exactly when routeRide is non-null.
     */
    val hasRoute: Boolean get() = routeRide != null
    /**
     * progress and progressMax are the stop-upload chunk counters; for example, 3 of 8 chunks
     * flushed gives progress 3 and progressMax 8.
     */
    val progress: Int get() = stopUploadFlushedChunkCount
    val progressMax: Int get() = stopUploadTotalChunkCount
    /**
     * The confirm dialog shows when either the finish retry or the local-save retry is pending, so
     * clearing only one of them leaves it showing.
     */
    val showConfirmDialog: Boolean get() = finishRetryPending || localSaveRetryPending
    /**
     * The remaining dialog and ride getters are one-to-one renames, with no logic between the
     * source field and what the screen reads.
     */
    val showNoticeConfirmDialog: Boolean get() = installationCalibrationChoiceRequired
    val showStartPointDialog: Boolean get() = routeJoinChoiceRequired
    val showOptionsDialog: Boolean get() = postureCalibrationChoiceRequired
    val showInfoDialog: Boolean get() = postureCalibrationSuccessRequired
    val showNoticeDialog: Boolean get() = connectionRequiredForCalibration
    val hasUnfinishedRide: Boolean get() = unfinishedRideChoiceRequired
    val restoringRide: Boolean get() = restoringPreviousRide
    val finishingRide: Boolean get() = endingPreviousRide

    /**
     * Bits 0 to 22 of mask follow the 23 constructor fields from stats to routeJoinChoiceRequired;
     * higher bits are never read.
     */
    companion object {
        /**
         * copy for Java callers: bit i of mask set keeps field i of state (in declaration order),
         * clear takes the argument in that place.
         */
        @JvmStatic
        fun copy(
            state: FreeRideUiState,
            stats: FreeRideSnapshot?,
            error: String?,
            saved: Boolean,
            control: RideStatus?,
            finishRetryPending: Boolean,
            localSaveRetryPending: Boolean,
            recoveryPending: Boolean,
            stopUploadFlushedChunkCount: Int,
            stopUploadTotalChunkCount: Int,
            postureCalibrationChoiceRequired: Boolean,
            installationCalibrationChoiceRequired: Boolean,
            postureCalibrationCountdownRequired: Boolean,
            postureCalibrationGuideRequired: Boolean,
            postureCalibrationSuccessRequired: Boolean,
            postureCalibrationRequired: Boolean,
            deviceAttachChoiceRequired: Boolean,
            connectionRequiredForCalibration: Boolean,
            unfinishedRideChoiceRequired: Boolean,
            restoringPreviousRide: Boolean,
            endingPreviousRide: Boolean,
            openRecoveredRideScreen: Boolean,
            routeRide: RouteRideUiState?,
            routeJoinChoiceRequired: Boolean,
            mask: Int,
        ): FreeRideUiState {
            // Infix and binds tighter than !=, so this tests whether the given bit of mask is set;
            // for mask 0b101, bits 0 and 2 are kept, which keeps stats and saved.
            fun keep(bit: Int) = mask and (1 shl bit) != 0
            // When bit 0 or 3 is clear, the stats or control argument is unwrapped with !!, so
            // passing null there throws NullPointerException; a null passed for a kept field is
            // ignored. sessionRefreshNeeded through isMapToolbarExpanded are always taken from
            // state and cannot be changed through this method. Mask 0x7FFFFF keeps all 23 masked
            // fields and returns an equal state, while mask 0 takes every masked field from the
            // arguments.
            return FreeRideUiState(
                if (keep(0)) state.stats else stats!!,
                if (keep(1)) state.error else error,
                if (keep(2)) state.saved else saved,
                if (keep(3)) state.control else control!!,
                if (keep(4)) state.finishRetryPending else finishRetryPending,
                if (keep(5)) state.localSaveRetryPending else localSaveRetryPending,
                if (keep(6)) state.recoveryPending else recoveryPending,
                if (keep(7)) state.stopUploadFlushedChunkCount else stopUploadFlushedChunkCount,
                if (keep(8)) state.stopUploadTotalChunkCount else stopUploadTotalChunkCount,
                if (keep(9)) state.postureCalibrationChoiceRequired else postureCalibrationChoiceRequired,
                if (keep(10)) state.installationCalibrationChoiceRequired else installationCalibrationChoiceRequired,
                if (keep(11)) state.postureCalibrationCountdownRequired else postureCalibrationCountdownRequired,
                if (keep(12)) state.postureCalibrationGuideRequired else postureCalibrationGuideRequired,
                if (keep(13)) state.postureCalibrationSuccessRequired else postureCalibrationSuccessRequired,
                if (keep(14)) state.postureCalibrationRequired else postureCalibrationRequired,
                if (keep(15)) state.deviceAttachChoiceRequired else deviceAttachChoiceRequired,
                if (keep(16)) state.connectionRequiredForCalibration else connectionRequiredForCalibration,
                if (keep(17)) state.unfinishedRideChoiceRequired else unfinishedRideChoiceRequired,
                if (keep(18)) state.restoringPreviousRide else restoringPreviousRide,
                if (keep(19)) state.endingPreviousRide else endingPreviousRide,
                if (keep(20)) state.openRecoveredRideScreen else openRecoveredRideScreen,
                if (keep(21)) state.routeRide else routeRide,
                if (keep(22)) state.routeJoinChoiceRequired else routeJoinChoiceRequired,
                state.sessionRefreshNeeded,
                state.showSessionDialog,
                state.showSetupDialog,
                state.isMapToolbarExpanded,
            )
        }
    }
}
