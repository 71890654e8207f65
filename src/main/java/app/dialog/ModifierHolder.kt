package app.dialog

/**
 * The ride dashboard's device status badge (app.common.BadgeState): [enabled] while a tap can
 * connect the ride's device, [inProgress] while a connect runs.
 */
data class ModifierHolder(
    val enabled: Boolean,
    val inProgress: Boolean,
)
