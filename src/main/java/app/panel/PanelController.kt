package app.panel

/** A panel whose controls can be switched on and off (DispatchLambda kind 6 switches it on). */
interface PanelController {
    fun setEnabled(enabled: Boolean)
}
