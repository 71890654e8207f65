package scooter.link

/**
 * 0xA5 install-position reply: overlap, grid row and column, ambient light (lux) and obstacle
 * flag.
 */
data class PositionMeasurement(
  val overlapped: Int,
  val row: Int,
  val column: Int,
  val ambientLight: Int,
  val obstacleFlag: Int,
) : BleMessage
