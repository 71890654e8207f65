package app.ride

/** A slope announcement: the device slope code, or failing that the grade level, to announce. */
data class SlopeCue(val code: Int?, val level: Int?)

/**
 * Announces a slope only when it changes: a device alert code (1, 17, 22, 25, 7, 8) or a new
 * grade level, and no sooner than [MIN_INTERVAL_MS] after the previous cue.
 */
class SlopeCueTracker {
    private var lastCode: Int? = null
    private var lastLevel: Int? = null
    private var lastCueAt: Long? = null

    fun evaluate(roadGrade: Double, slopeCode: Int?, now: Long, gradeLevel: Int?): SlopeCue? {
        val alertCode = slopeCode?.takeIf { it in ALERT_CODES }
        val changed = if (alertCode != null) alertCode != lastCode else gradeLevel != null && gradeLevel != lastLevel
        // An alert that has ended counts as a change when it comes back.
        if (alertCode == null) lastCode = null
        if (!changed) return null
        val last = lastCueAt
        if (last != null && now - last < MIN_INTERVAL_MS) return null
        lastCueAt = now
        lastCode = alertCode
        if (gradeLevel != null) lastLevel = gradeLevel
        return SlopeCue(alertCode, gradeLevel)
    }

    fun reset() {
        lastCode = null
        lastLevel = null
        lastCueAt = null
    }

    private companion object {
        val ALERT_CODES = setOf(1, 17, 22, 25, 7, 8)
        const val MIN_INTERVAL_MS = 10_000L
    }
}
