package app.ride2

/** Scores published from one device frame of an ACTIVE ride, stored with the frame. */
data class ScoreUpdate(
    val postureScore: Int?,
    val paceScore: Double?,
    val totalScore: Int?,
)
