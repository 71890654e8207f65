package app.ride6

/** 自由骑行页面唯一状态源（含路线骑行状态） */
internal data class FreeRideUiState(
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
    val routeJoinChoiceRequired: Boolean
)
