/*
 * Sends the user to the system location settings and reports the final on/off state through
 * LocationSettingsResultHolder.pendingResult. Each onResume re-checks isLocationEnabled, and if
 * location is already on it finishes with true. Otherwise it either opens the settings directly,
 * when EXTRA_SHOW_GUIDE is false, or first shows a dialog whose primary button opens them. Coming
 * back from the settings triggers another onResume, which finishes with the current state.
 * finishWithResult completes the holder once, and onDestroy completes it if nothing else has.
 */
package com.valvivio.novuto.location

import android.content.Intent
import androidx.activity.ComponentActivity
import com.valvivio.novuto.R
import app.dialog.DialogFactory
import app.ride6.isLocationEnabled
import settings.LocationSettingsResultHolder

/**
 * Asks the user to turn on location services and reports whether they are enabled.
 */
class LocationSettingsActivity : ComponentActivity() {

    /**
     * Once set, later resumes skip the dialog and go on to the check for a return from the
     * settings.
     */
    private var guideShown = false
    var settingsOpened = false
    /**
     * Once true, onResume and finishWithResult do nothing, so the result is delivered at most
     * once.
     */
    private var finishing = false

    override fun onDestroy() {
        LocationSettingsResultHolder.pendingResult?.let { pending ->
            if (!pending.isCompleted) {
                pending.complete(isLocationEnabled(this))
            }
            LocationSettingsResultHolder.pendingResult = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (finishing) return
        if (isLocationEnabled(this)) {
            finishWithResult(true)
            return
        }

        // A missing intent or extra counts as true, so the guide is shown by default.
        val showGuide = intent?.getBooleanExtra(EXTRA_SHOW_GUIDE, true) ?: true
        // Without the guide, go straight to the system settings and report on return
        if (!showGuide) {
            if (!settingsOpened) {
                settingsOpened = true
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            } else {
                finishWithResult(isLocationEnabled(this))
            }
            return
        }

        if (!guideShown) {
            guideShown = true
            if (!isFinishing) {
                DialogFactory.showDialog(
                    activity = this,
                    titleResId = R.string.app_location_access_title,
                    descResId = R.string.app_location_access_desc_location,
                    onPrimaryClick = {
                        settingsOpened = true
                        startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    },
                    onSecondaryDismiss = {
                        finishWithResult(isLocationEnabled(this))
                    }
                )
            }
            return
        }

        // Reached only after the guide was shown. If the primary button has not been tapped yet,
        // nothing happens and the dialog stays up.
        if (settingsOpened) {
            finishWithResult(isLocationEnabled(this))
        }
    }

    fun finishWithResult(result: Boolean) {
        if (finishing) return
        finishing = true
        LocationSettingsResultHolder.pendingResult?.complete(result)
        LocationSettingsResultHolder.pendingResult = null
        finish()
    }

    companion object {
        const val EXTRA_SHOW_GUIDE = "show_guide"
    }
}
