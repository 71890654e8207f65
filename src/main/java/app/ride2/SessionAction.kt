package app.ride2

import android.content.Context

/** The application context the session controller starts its foreground services with. */
class SessionAction(val context: Context)
