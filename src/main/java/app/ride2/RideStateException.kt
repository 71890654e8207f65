/*
 * An IllegalStateException subclass that takes only a message string.
 */
package app.ride2

class RideStateException(message: String) : IllegalStateException(message)
