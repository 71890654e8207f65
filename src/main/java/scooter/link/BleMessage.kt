/*
 * Common sealed parent for the message types the link produces.
 */
package scooter.link

sealed interface BleMessage
