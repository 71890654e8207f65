package app.common

/** The dashboard's status badge state, under the name the dashboard screen uses. */
typealias BadgeState = app.dialog.ModifierHolder
