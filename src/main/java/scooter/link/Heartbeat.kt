/*
 * Status report message; fields after batteryPercent are nullable and default to null, so they may
 * be omitted.
 */
package scooter.link

data class Heartbeat(
  val signalStrength: Int,
  val installationFlag: Int,
  val postureFlag: Int,
  val batteryPercent: Int,
  val rideStatus: Int? = null,
  val batteryVoltageDecivolts: Int? = null,
  val chargingStatus: Int? = null,
  val ambientLightLux: Long? = null,
  val firmwareVersion: String? = null,
  val vehicleType: Int? = null,
) : BleMessage
