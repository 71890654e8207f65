/*
 * Per-ride-order sample message with float readings; realtimeSlope and cadence default to null.
 */
package scooter.link

data class RideData(
  val rideOrder: Int,
  val timestampSeconds: Long,
  val ax: Float,
  val ay: Float,
  val az: Float,
  val gx: Float,
  val gy: Float,
  val gz: Float,
  val tof: List<Int>,
  val posture: Int,
  val slopeLevel: Int,
  val realtimeSlope: Float? = null,
  val cadence: Int? = null,
) : BleMessage
