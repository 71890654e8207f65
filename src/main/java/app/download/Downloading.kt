/*
 * Progress state of a pack install, holding a nullable percent.
 */
package app.download

internal data class Downloading(val percent: Int?) : PackState()
