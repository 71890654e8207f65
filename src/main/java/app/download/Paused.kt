/*
 * Paused pack state that keeps the last known percent, which may be null.
 */
package app.download

internal data class Paused(val percent: Int?) : PackState()
