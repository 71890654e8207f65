/*
 * Message of integer readings; the last three fields default to null.
 */
package scooter.link

data class RawData(
  val tof: List<Int>,
  val ax: Int,
  val ay: Int,
  val az: Int,
  val gx: Int? = null,
  val gy: Int? = null,
  val gz: Int? = null,
) : BleMessage
