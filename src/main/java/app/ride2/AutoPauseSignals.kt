package app.ride2

/** Auto-pause decision for one location fix. */
enum class AutoPauseResult {
    NONE,
    PAUSE,
    RESUME,
}

/** How a fix reads: clearly stopped, clearly moving, or in between. */
enum class MotionClassification {
    STOPPED,
    BORDERLINE,
    MOVING,
}

/**
 * What the rider's motion looks like at one fix. Cadence and device motion are null when no
 * connected device reports them; accuracy is the fix's accuracy radius in metres, when known.
 */
data class RideMotionSignals(
    val gpsSpeedKmh: Double,
    val cadence: Int?,
    val deviceMoving: Boolean?,
    val withDevice: Boolean,
    val shortWindowDisplacementMeters: Double,
    val accuracy: Float?,
)

/** Displacement measured from the paused baseline, in metres. */
data class SpeedThreshold(val displacementMeters: Double)

/**
 * Classifies one fix. A pedalling device outranks GPS; otherwise speed and displacement decide,
 * and displacement must beat the fix's own accuracy, since a poor fix makes a standing rider
 * drift. [strict] (used to leave a pause) asks for more speed and distance than entering one, and
 * takes no cadence as pedalling: a paused device sends none, so what is left is from before.
 */
fun classifyMotion(signals: RideMotionSignals, threshold: SpeedThreshold, strict: Boolean): MotionClassification {
    val cadence = signals.cadence
    if (!strict && cadence != null && cadence > 0) return MotionClassification.MOVING
    val deviceStill = signals.deviceMoving == false && (cadence == null || cadence == 0)
    val displacement = maxOf(signals.shortWindowDisplacementMeters, threshold.displacementMeters)
    val minDisplacement = maxOf((signals.accuracy ?: 0f).toDouble(), if (strict) MOVE_DISTANCE_STRICT_M else MOVE_DISTANCE_M)
    val movedFar = displacement > minDisplacement
    val speed = signals.gpsSpeedKmh
    val fast = speed >= if (strict) MOVE_SPEED_STRICT_KMH else MOVE_SPEED_KMH
    val slow = speed < STOP_SPEED_KMH
    return when {
        deviceStill && !fast -> MotionClassification.STOPPED
        fast && (movedFar || !strict) -> MotionClassification.MOVING
        signals.deviceMoving == true && !slow -> MotionClassification.MOVING
        slow && !movedFar -> MotionClassification.STOPPED
        else -> MotionClassification.BORDERLINE
    }
}

private const val STOP_SPEED_KMH = 2.0
private const val MOVE_SPEED_KMH = 5.0
private const val MOVE_SPEED_STRICT_KMH = 8.0
private const val MOVE_DISTANCE_M = 8.0
private const val MOVE_DISTANCE_STRICT_M = 15.0
