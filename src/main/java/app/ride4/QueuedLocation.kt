package app.ride4

import app.map.GeoPoint

/**
 * Семпл очереди вместе с флагом паузы, захваченным в момент постановки в очередь.
 * Воркер передаёт в сессию этот флаг, а не текущее значение паузы.
 */
data class QueuedLocation(val sample: GeoPoint, val wasPausedAtSubmission: Boolean)
