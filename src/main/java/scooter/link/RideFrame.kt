/*
 * Command id and payload of one packet, without header, length or CRC.
 */
package scooter.link

data class RideFrame(val commandId: Int, val payload: ByteArray)
